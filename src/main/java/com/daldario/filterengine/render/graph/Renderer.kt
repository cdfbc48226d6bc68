/*
 * Setter contract for the values a frame is rendered with: gesture and cursor input, intensity, a
 * 16-value transform, a timestamp, and a background given as a solid color, an overlay bitmap or
 * gradient stops. EffectRenderer stores these values and forwards them to a filter.
 */
package com.daldario.filterengine.render.graph

import android.graphics.Bitmap
import com.daldario.filterengine.render.gradient.ColorStop
import com.daldario.filterengine.render.gradient.FillMode

interface Renderer {
    fun setCursorPosition(x: Float, y: Float)
    fun setCurrentGestureScale(scale: Float)
    fun setTotalGestureScale(scale: Float)
    fun setIntensity(intensity: Float)
    fun setCurrentGesturePosition(x: Float, y: Float)
    fun setTotalGesturePosition(x: Float, y: Float)
    fun setTransform(mat: FloatArray)
    fun setSolidColor(color: Int)
    fun setOverlay(bitmap: Bitmap, mode: FillMode)
    fun setGradients(list: List<ColorStop>)
    fun setTimestamp(timestamp: Long)
}
