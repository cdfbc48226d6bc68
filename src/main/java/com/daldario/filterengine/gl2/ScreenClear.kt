/*
 * Clears the color and depth buffers of the bound framebuffer, either to opaque black or to a
 * packed ARGB color whose channels are scaled from 0–255 to 0–1.
 */
package com.daldario.filterengine.gl2

import android.graphics.Color
import android.opengl.GLES20
import com.daldario.filterengine.EngineConfig

object ScreenClear {
  fun clearToBlack() {
    clearBuffers(0f, 0f, 0f, 1f)
  }

  fun clearToColor(color: Int) {
    clearIfEnabled(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f)
  }

  /**
   * Skips the debug check that clearToColor goes through.
   */
  fun clearToColorRaw(color: Int) {
    clearBuffers(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f)
  }

  /**
   * Uses the given color only while EngineConfig.debugEnabled is set and clears to opaque black
   * otherwise, so outside debug clearToColor always gives black.
   */
  fun clearIfEnabled(r: Float, g: Float, b: Float, a: Float, ) {
    if (EngineConfig.debugEnabled) {
      clearBuffers(r, g, b, a)
    } else {
      clearToBlack()
    }
  }

  fun clearBuffers(r: Float, g: Float, b: Float, a: Float, ) {
    GLES20.glClearColor(r, g, b, a)
    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT or GLES20.GL_COLOR_BUFFER_BIT)
  }
}
