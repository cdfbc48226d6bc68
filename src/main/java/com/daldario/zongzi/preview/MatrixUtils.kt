/*
 * Builds preview transform matrices: a base matrix from an orthographic preset, and that base
 * further scaled by target size over the cover-style crop size from computeCropSize.
 */
package com.daldario.zongzi.preview

import com.daldario.filterengine.gl2.MatrixOps
import com.daldario.filterengine.gl2.MatrixPresets
import kotlin.math.max

object MatrixUtils {
    fun createBaseMatrix(): FloatArray {
        val baseMatrix = MatrixPresets.newOrthographic()
        MatrixOps.translateMatrix(baseMatrix, 0.5f, 0.5f, 0f)
        MatrixOps.scaleMatrix(baseMatrix, 0.5f, 0.5f, 1f)
        return baseMatrix
    }

    fun computeCropSize(
        sourceWidth: Int,
        sourceHeight: Int,
        targetWidth: Int,
        targetHeight: Int
    ): Pair<Int, Int> {
        // The larger ratio makes the crop cover the target. For example, source 1000x500 and
        // target 400x400 give a scale of 0.8, so the crop is 800x400.
        val scale = max(
            targetWidth / sourceWidth.toFloat(),
            targetHeight / sourceHeight.toFloat()
        )
        return (sourceWidth * scale).toInt() to (sourceHeight * scale).toInt()
    }

    fun createMatrix(
        sourceWidth: Int,
        sourceHeight: Int,
        targetWidth: Int,
        targetHeight: Int
    ): FloatArray {
        val (width, height) = computeCropSize(sourceWidth, sourceHeight, targetWidth, targetHeight)
        val baseMatrix = createBaseMatrix()
        // In that example the factors are 400/800 = 0.5 and 400/400 = 1.
        MatrixOps.scaleMatrix(
            baseMatrix,
            targetWidth.toFloat() / width,
            targetHeight.toFloat() / height,
            1f
        )
        return baseMatrix
    }
}
