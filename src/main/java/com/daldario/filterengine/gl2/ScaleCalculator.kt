/*
 * Returns the smaller of the two source-to-destination size ratios, pairing each source side with
 * the side it maps to.
 */
package com.daldario.filterengine.gl2

import kotlin.math.min

object ScaleCalculator {

    fun computeScale(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        outputRotation: Int
    ): Float {
        return if (RotationUtils.isSideways(outputRotation)) {
            // At 90 degrees, a 1920x1080 source into 1080x1920 gives min(1920/1920, 1080/1080) =
            // 1.
            min(srcWidth.toFloat() / dstHeight, srcHeight.toFloat() / dstWidth)
        } else {
            min(srcWidth.toFloat() / dstWidth, srcHeight.toFloat() / dstHeight)
        }
    }
}
