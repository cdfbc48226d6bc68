package com.daldario.filterengine.render.graph

import android.graphics.Bitmap
import com.daldario.filterengine.render.gradient.ColorStop
import com.daldario.filterengine.render.gradient.FillMode

interface Renderer {
    fun setOffset(offsetX: Float, offsetY: Float)
    fun setScale(scale: Float)
    fun setAlpha(alpha: Float)
    fun setAngle(angle: Float)
    fun setSkew(skewX: Float, skewY: Float)
    fun setPosition(positionX: Float, positionY: Float)
    fun setTransform(mat: FloatArray)
    /**
     * In EffectRenderer each of these three switches the background source, except setGradients
     * with an empty list.
     */
    fun setSolidColor(color: Int)
    fun setOverlay(bitmap: Bitmap, mode: FillMode)
    fun setGradients(list: List<ColorStop>)
    fun setTimestamp(timestamp: Long)
}
