/*
 * Draws a horizontal bar whose filled width animates toward a progress value, painted with a
 * left-to-right gradient of four resource colors. setProgress retargets a ValueAnimator that runs
 * in progress units above min, and each animation frame invalidates the view. onDraw multiplies
 * the animated value by scale, the pixels per unit, which it computes from the width on the first
 * draw. setRange replaces min and max, clears scale and resets progress to min, so the bar reads
 * empty until the next setProgress.
 */
package com.daldario.zongzi.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.daldario.zongzi.R

class DynamicProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var min = 0
    private var max = 100
    /**
     * Pixels per progress unit; 0 means not yet known, so onDraw computes it and setRange clears
     * it.
     */
    private var scale: Float = 0f

    private var progress: Int = 0

    private val colors: IntArray by lazy {
        intArrayOf(
            getColor(R.color.progress_bar_color_one),
            getColor(R.color.progress_bar_color_two),
            getColor(R.color.progress_bar_color_three),
            getColor(R.color.progress_bar_color_four)
        )
    }

    private val paint: Paint = Paint()

    private fun getPaint(): Paint {
        // The gradient is rebuilt on every draw so the four colors stretch over the filled length
        // only, e.g. target 40 at scale 5 spreads them over 200 px and CLAMP holds the end colors
        // beyond.
        paint.shader = LinearGradient(
            0f, 0f, scale * getTarget(), 0f,
            colors, null, Shader.TileMode.CLAMP
        )
        return paint
    }

    private val animator: ValueAnimator by lazy {
        ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener {
                invalidate()
            }
        }
    }

    /**
     * The filled part in progress units above min; drawing scales it to pixels.
     */
    private fun getTarget(): Float {
        // At min the bar is empty without reading the animator, which covers the state before any
        // setProgress.
        return if (progress == min)
            0f
        else animator.animatedValue as Float
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0) {
            return
        }

        if (scale == 0f) {
            // For example, width 500 and range 0..100 give 5 px per unit.
            scale = width.toFloat() / (max - min)
        }

        canvas.drawRect(0f, 0f, scale * getTarget(), height.toFloat(), getPaint())
    }

    public fun setProgress(progress: Int) {
        if (this.progress == progress) {
            return
        }
        // Read before progress changes, because getTarget checks progress; otherwise a move back
        // to min would start the animation from 0 instead of from the drawn end.
        val current = getTarget()
        this.progress = progress
        // Cancelling lets the new end values replace a run that is still in progress.
        animator.cancel()
        // Animates from the current end to the new one in units, so a scale still unknown (0 before
        // the first draw) does not matter: e.g. 40 is drawn 200 px wide at scale 5.
        animator.setFloatValues(current, (progress - min).toFloat())
        animator.duration = 200
        animator.start()
    }

    private fun getColor(@ColorRes res: Int): Int {
        return ContextCompat.getColor(context, res)
    }

    public fun setRange(min: Int, max: Int) {
        this.min = min
        this.max = max
        scale = 0f
        progress = min
        animator.cancel()
        invalidate()
    }
}
