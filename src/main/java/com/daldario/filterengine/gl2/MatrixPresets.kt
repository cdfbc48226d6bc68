/*
 * Builds two 4x4 orthographic matrices lazily, once, and hands out fresh 16-float copies of them
 * through MatrixOps, so a caller can change its copy without touching the shared arrays.
 */
package com.daldario.filterengine.gl2

import android.opengl.Matrix

object MatrixPresets {
  internal val orthographic: FloatArray by lazy {
    FloatArray(16).apply {
      Matrix.orthoM(this, 0, -1.0f, 1.0f, -1f, 1f, -1f, 1f)
    }
  }
  /**
   * With bottom 2 and top 0, y maps to 1 - y, so 0 becomes 1 and 1 becomes 0.
   */
  internal val upsideDown: FloatArray by lazy {
    FloatArray(16).apply {
      Matrix.orthoM(this, 0, -1.0f, 1.0f, 2f, 0f, -1f, 1f)
    }
  }

  @JvmStatic
  fun newOrthographic() = FloatArray(16).apply { MatrixOps.fillOrthographic(this) }

  @JvmStatic
  fun newUpsideDown() = FloatArray(16).apply { MatrixOps.fillUpsideDown(this) }
}
