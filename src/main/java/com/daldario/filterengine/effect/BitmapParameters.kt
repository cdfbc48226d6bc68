package com.daldario.filterengine.effect

import android.graphics.Bitmap

interface BitmapParameters {
  /**
   * Accepts null. The other setters take plain values.
   */
  fun setImage(value: Bitmap?)
  fun setEnabled(value: Boolean)
  fun setScale2(value: Float)
  fun setOffsetX(value: Float)
  fun setOffsetY(value: Float)
  fun setRadius(value: Float)
  fun setOpacity(value: Float)
}
