package com.daldario.filterengine.gl2

import android.opengl.Matrix

object MatrixOps {
fun invertMatrix(source: FloatArray, dest: FloatArray) {
  Matrix.invertM(dest, 0, source, 0)
}

/**
 * These helpers change the given matrix in place and return it for chaining. Receivers must hold at
 * least 16 floats.
 */
fun fillUpsideDown(matrix: FloatArray): FloatArray = matrix.apply { System.arraycopy(MatrixPresets.upsideDown, 0, this, 0, 16) }

fun fillOrthographic(matrix: FloatArray): FloatArray = matrix.apply { System.arraycopy(MatrixPresets.orthographic, 0, this, 0, 16) }

fun translateMatrix(matrix: FloatArray, x: Float, y: Float, z: Float): FloatArray = matrix.apply { Matrix.translateM(this, 0, x, y, z) }

fun scaleMatrix(matrix: FloatArray, x: Float, y: Float, z: Float): FloatArray = matrix.apply { Matrix.scaleM(this, 0, x, y, z) }

/**
 * rotation is in degrees, around the axis (x, y, z).
 */
fun rotateMatrix(matrix: FloatArray, rotation: Float, x: Float, y: Float, z: Float): FloatArray = matrix.apply { Matrix.rotateM(this, 0, rotation, x, y, z) }
}
