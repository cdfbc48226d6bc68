package com.daldario.filterengine.effect

/**
 * Write-only color adjustments, each taking a single Float.
 */
interface ColorParameters {
  fun setBrightness(value: Float)
  fun setContrast(value: Float)
  fun setExposure(value: Float)
  fun setHue(value: Float)
  fun setSharpness(value: Float)
  fun setSaturation(value: Float)
  fun setGamma(value: Float)
  fun setVignette(value: Float)
  fun setGrain(value: Float)
  fun setHighlights(value: Float)
  fun setShadows(value: Float)
}
