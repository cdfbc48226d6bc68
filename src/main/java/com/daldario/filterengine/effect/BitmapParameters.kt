/*
 * Setters for a nullable bitmap, an enabled flag, and float blur center, radius, intensity and RGB
 * shift.
 */
package com.daldario.filterengine.effect

import android.graphics.Bitmap

interface BitmapParameters {
  fun setImage(value: Bitmap?)
  fun setEnabled(value: Boolean)
  fun setBlurCenterY(value: Float)
  fun setBlurRadius(value: Float)
  fun setRgbShift(value: Float)
  fun setBlurCenterX(value: Float)
  fun setBlurIntensity(value: Float)
}
