package com.daldario.filterengine.gl2

import android.opengl.Matrix

fun FloatArray.invertMatrix(dest: FloatArray) {
  Matrix.invertM(dest, 0, this, 0)
}

/**
 * These helpers change the receiver in place and return it for chaining. Receivers must hold at
 * least 16 floats.
 */
fun FloatArray.fillUpsideDown(): FloatArray = this.apply { System.arraycopy(MatrixPresets.upsideDown, 0, this, 0, 16) }

fun FloatArray.fillOrthographic(): FloatArray = this.apply { System.arraycopy(MatrixPresets.orthographic, 0, this, 0, 16) }

fun FloatArray.translateMatrix(x: Float, y: Float, z: Float): FloatArray = this.apply { Matrix.translateM(this, 0, x, y, z) }

fun FloatArray.scaleMatrix(x: Float, y: Float, z: Float): FloatArray = this.apply { Matrix.scaleM(this, 0, x, y, z) }

/**
 * rotation is in degrees, around the axis (x, y, z).
 */
fun FloatArray.rotateMatrix(rotation: Float, x: Float, y: Float, z: Float): FloatArray = this.apply { Matrix.rotateM(this, 0, rotation, x, y, z) }
