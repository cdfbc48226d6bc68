/*
 * Gathers per-frame render parameters through the Renderer setters, keeps them in fields, and
 * forwards them all to a FilterController in applyTo. The background texture comes from a
 * GradientDrawer it owns: setSolidColor, setOverlay, setGradients and setGradientSize redraw it at
 * once, and release frees it. setTransform keeps a copy of the matrix together with its inverse,
 * and applyTo hands over both.
 */
package com.daldario.filterengine.render.graph

import android.graphics.Bitmap
import com.daldario.filterengine.api.FilterController
import com.daldario.filterengine.gl2.MatrixOps
import com.daldario.filterengine.render.gradient.ColorStop
import com.daldario.filterengine.render.gradient.FillMode
import java.util.Calendar

class EffectRenderer : Renderer {

    private var intensity = 0f
    private var currentGestureX = 0f
    private var currentGestureY = 0f
    private var cursorX = 0f
    private var cursorY = 0f
    private var totalGestureX = 0f
    private var totalGestureY = 0f
    /**
     * Gesture scales start at 1 and positions at 0; the date and time fields stay 0 until
     * setTimestamp.
     */
    private var currentGestureScale = 1f
    private var totalGestureScale = 1f
    private var year = 0
    private var month = 0
    private var day = 0
    private var weekday = 0
    private var hour = 0
    private var minute = 0
    private var second = 0
    private var millisecond = 0

    private val matrix = FloatArray(16)
    /**
     * Recomputed from matrix by every setTransform call, the only place either array is written,
     * so the two stay paired.
     */
    private val inverseMatrix = FloatArray(16)

    private val gradientRenderer = GradientDrawer()

    init {
        Calendar.getInstance()
    }

    /**
     * Not part of Renderer; overlay and gradient modes draw nothing until this receives a positive
     * width and height.
     */
    fun setGradientSize(width: Int, height: Int) {
        gradientRenderer.setGradientSize(width, height)
    }

    override fun setCursorPosition(x: Float, y: Float) {
        this.cursorX = x
        this.cursorY = y
    }

    override fun setCurrentGestureScale(scale: Float) {
        this.currentGestureScale = scale
    }

    /**
     * Fields go to the stage's uniforms: intensity through setStrength, the date through
     * setImageDate, the time through setImageTime. BackgroundPinFilter uses only setBackground and
     * setSourceImageTransform.
     */
    fun applyTo(graph: FilterController) {
        // Passes the drawer's texture object, so whatever the drawer uploaded last is the
        // background the graph sees.
        graph.setBackground(gradientRenderer.outputTexture)
        graph.setSourceImageTransform(matrix)
        graph.setInverseSourceImageTransform(inverseMatrix)
        graph.setStrength(intensity)
        graph.setCursorPosition(cursorX, cursorY)
        graph.setImageDate(year, month, day, weekday)
        graph.setImageTime(hour, minute, second, millisecond)
        graph.setCurrentGesturePosition(currentGestureX, currentGestureY)
        graph.setCurrentGestureScale(currentGestureScale)
        graph.setTotalGesturePosition(totalGestureX, totalGestureY)
        graph.setTotalGestureScale(totalGestureScale)
    }

    override fun setTotalGestureScale(scale: Float) {
        this.totalGestureScale = scale
    }

    override fun setIntensity(intensity: Float) {
        this.intensity = intensity
    }

    override fun setTransform(mat: FloatArray) {
        // Copies the first 16 values, so later changes to the caller's array do not reach matrix;
        // a shorter array makes arraycopy throw.
        System.arraycopy(mat, 0, matrix, 0, 16)
        MatrixOps.invertMatrix(matrix, inverseMatrix)
    }

    override fun setSolidColor(color: Int) {
        gradientRenderer.setSolidColor(color)
    }

    override fun setOverlay(bitmap: Bitmap, mode: FillMode) {
        gradientRenderer.setOverlay(bitmap, mode)
    }

    override fun setGradients(gradients: List<ColorStop>) {
        gradientRenderer.setGradients(gradients)
    }

    override fun setTimestamp(timestamp: Long) {
        // The fields come from the default time zone's calendar. MONTH is 0-based and DAY_OF_WEEK
        // runs from 1 (Sunday) to 7, so after the minus one weekday is 0 for Sunday and 6 for
        // Saturday.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        year = calendar[Calendar.YEAR]
        month = calendar[Calendar.MONTH]
        day = calendar[Calendar.DATE]
        weekday = calendar[Calendar.DAY_OF_WEEK] - 1
        hour = calendar[Calendar.HOUR_OF_DAY]
        minute = calendar[Calendar.MINUTE]
        second = calendar[Calendar.SECOND]
        millisecond = calendar[Calendar.MILLISECOND]
    }

    override fun setCurrentGesturePosition(x: Float, y: Float) {
        this.currentGestureX = x
        this.currentGestureY = y
    }

    override fun setTotalGesturePosition(x: Float, y: Float) {
        this.totalGestureX = x
        this.totalGestureY = y
    }

    fun release() {
        gradientRenderer.release()
    }
}
