/*
 * Eleven float setters for color adjustments such as fade, tint, contrast and gamma, with no value
 * ranges declared here.
 */
package com.daldario.filterengine.effect

interface ColorParameters {
  fun setFade(value: Float)
  fun setTint(value: Float)
  fun setHighlights(value: Float)
  fun setNoise(value: Float)
  fun setSaturation(value: Float)
  fun setSharpness(value: Float)
  fun setVignette(value: Float)
  fun setTemperature(value: Float)
  fun setShadows(value: Float)
  fun setContrast(value: Float)
  fun setGamma(value: Float)
}
