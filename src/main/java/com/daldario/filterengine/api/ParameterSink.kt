/*
 * Declares the setters through which a stage receives its per-frame inputs: render and wall-clock
 * timing, image and current date and time split into integer fields, current and total gesture
 * scale and position, cursor position, source-image transforms, a background and a strength.
 * FilterController extends it.
 */
package com.daldario.filterengine.api

import com.daldario.filterengine.texture.Texture

/**
 * The values a stage takes each frame; ShaderRenderer shows which uniform each one feeds.
 */
interface ParameterSink {
    fun setRandomSeed(value: Float)
    fun setRenderTime(value: Float)
    fun setInverseSourceImageTransform(mat: FloatArray)
    fun setImageTime(hour: Int, minute: Int, second: Int, millisecond: Int)
    fun setCurrentGestureScale(value: Float)
    fun setDate(year: Int, month: Int, day: Int, weekday: Int)
    fun setTime(hour: Int, minute: Int, second: Int, millisecond: Int)
    fun setTotalGesturePosition(x: Float, y: Float)
    fun setCursorPosition(x: Float, y: Float)
    fun setTotalGestureScale(value: Float)
    fun setTimestamp(value: Float)
    fun setSourceImageTransform(mat: FloatArray)
    /**
     * This is the only setter here that takes a texture instead of numbers.
     */
    fun setBackground(background: Texture)
    fun setStrength(value: Float)
    fun setImageDate(year: Int, month: Int, day: Int, weekday: Int)
    fun setFrameIndex(value: Long)
    fun setCurrentGesturePosition(x: Float, y: Float)
}
