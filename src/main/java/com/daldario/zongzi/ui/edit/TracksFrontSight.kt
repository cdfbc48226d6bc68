/*
 * Custom view that draws a cursor through a `drawCursor` extension on `Canvas`, centered
 * horizontally, with an animated vertical offset. `cursorOffset` moves between 0 (`showCursor`)
 * and `endOffset - startOffset`, which is 46dp (`hideCursor`). A 200 ms animator changes it and
 * redraws on each frame.
 */
package com.daldario.zongzi.ui.edit

import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.daldario.zongzi.util.dpf

class TracksFrontSight : View {
    private var startOffset = dpf(50)
    private var endOffset = dpf(96)
    /**
     * Starts at 46dp, the value `hideCursor` animates to.
     */
    private var cursorOffset = endOffset - startOffset

    private val paint: Paint by lazy {
        Paint()
    }

    private val cursorWidth: Float by lazy {
        dpf(2)
    }

    private val animation: ValueAnimator by lazy {
        // Values are set on each call; each frame writes `cursorOffset`, and `invalidate`
        // schedules `onDraw` with it.
        ValueAnimator.ofObject(FloatEvaluator()).apply {
            duration = 200
            addUpdateListener { animation ->
                cursorOffset = animation.animatedValue as Float
                invalidate()
            }
        }
    }

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initialize()
    }

    private fun initialize() {

    }

    fun hideCursor() {
        // Always starts from 0, so hiding during a partial show first jumps to the fully shown
        // offset.
        animateCursor(0f, endOffset - startOffset)
    }

    fun showCursor() {
        animateCursor(endOffset - startOffset, 0f)
    }

    override fun onDraw(canvas: Canvas) {
        // The x position is half the width; for example, a 200px-wide view draws at 100px.
        canvas.drawCursor(paint, context, cursorWidth, width.toFloat() / 2, cursorOffset, endOffset)
    }

    // Only the first two values are used as the animation range
    private fun animateCursor(vararg values: Float) {
        // Cancelling first ensures only one run writes `cursorOffset`.
        animation.cancel()
        animation.setFloatValues(values[0], values[1])
        animation.start()
    }
}
