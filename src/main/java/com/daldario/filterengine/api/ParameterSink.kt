package com.daldario.filterengine.api

import com.daldario.filterengine.texture.Texture

/**
 * The values a stage takes each frame; ShaderRenderer shows which uniform each one feeds.
 */
interface ParameterSink {
    fun setGamma(value: Float)
    fun setOpacity(value: Float)
    fun setColors(mat: FloatArray)
    fun setBounds(first: Int, second: Int, third: Int, fourth: Int)
    fun setContrast(value: Float)
    fun setCrop(first: Int, second: Int, third: Int, fourth: Int)
    fun setViewport(first: Int, second: Int, third: Int, fourth: Int)
    fun setScale(x: Float, y: Float)
    fun setPoint(x: Float, y: Float)
    fun setBrightness(value: Float)
    fun setSaturation(value: Float)
    fun setValues(mat: FloatArray)
    fun setTarget(background: Texture)
    fun setIntensity(value: Float)
    fun setRect(first: Int, second: Int, third: Int, fourth: Int)
    fun setTimestamp(value: Long)
    fun setRange(min: Float, max: Float)
}
