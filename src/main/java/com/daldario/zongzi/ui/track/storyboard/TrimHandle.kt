/*
 * Draws an 18 dp handle on the left or right edge of the attached clip and lets a horizontal drag
 * move just that edge of the clip's trim. On ACTION_DOWN it asks the track for the free range
 * around that edge, cuts the range to the duration and records the edge. Each move converts the
 * finger offset to time, clamps and snaps it, writes the new trim and reports onTrimChanged.
 * attachClip must run before dragging; detach hides the handle and drops the clip.
 */
package com.daldario.zongzi.ui.track.storyboard

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.daldario.zongzi.R
import com.daldario.zongzi.clip.Clip
import com.daldario.zongzi.clip.ClipTrack
import com.daldario.zongzi.util.dp
import kotlin.math.abs
import kotlin.math.min

@SuppressLint("ViewConstructor")
class TrimHandle(
    private val isRight: Boolean,
    val clipAdjusterCallback: ClipAdjusterCallback,
    context: Context
) : ImageView(context), ClipTrimTarget {
    /**
     * Throws a NullPointerException when the callback has no board.
     */
    private val board: ClipTrack
        get() = clipAdjusterCallback.board!!
    private val currentTime: Long
        get() = clipAdjusterCallback.currentTime
    private val millisToPixel: Float
        get() = clipAdjusterCallback.millisToPixel
    private val parentHeight: Int
        get() = clipAdjusterCallback.parentHeight
    private val parentWidth: Int
        get() = clipAdjusterCallback.parentWidth
    private var clip: Clip? = null

    init {
        val backgroundRes = if (isRight) {
            R.drawable.edit_element_handle_right_background
        } else {
            R.drawable.edit_element_handle_left_background
        }
        val iconRes = if (isRight) {
            R.drawable.ic_arrow_right_white
        } else {
            R.drawable.ic_arrow_left_white
        }
        background = ContextCompat.getDrawable(context, backgroundRes)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setImageResource(iconRes)
        val lp = RelativeLayout.LayoutParams(dp(18), ViewGroup.LayoutParams.MATCH_PARENT)
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        layoutParams = lp
        // The handle stays hidden until attachClip, and layoutForClip does nothing while it is
        // hidden.
        visibility = View.INVISIBLE
    }

    fun attachClip(clip: Clip) {
        // Visibility is set before layoutForClip, which returns early for a hidden handle.
        bringToFront()
        visibility = View.VISIBLE
        layoutForClip(clip)
        this.clip = clip
    }

    fun layoutForClip(clip: Clip) {
        if (visibility != View.VISIBLE) return
        // The right handle starts 1 px inside the clip's right edge, and the left handle ends 1 px
        // inside its left edge, using the same centre offset as ClipView.layoutToTrim.
        val x = if (isRight) {
            clip.trim.endInclusive * millisToPixel + parentWidth / 2 - 1f
        } else {
            clip.trim.start * millisToPixel + parentWidth / 2 - width + 1f
        }
        translationX = x
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val w = View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // The height matches a selected ClipView: parent height plus dp(2).
        val h = parentHeight + dp(2)
        setMeasuredDimension(w, h)
    }

    /**
     * Every event is consumed. Without a clip, only up or cancel has an effect, and it reports
     * onTrimFinished(null).
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val c = clip
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> beginDrag(event.rawX)
            MotionEvent.ACTION_MOVE -> updateDrag(event.rawX)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> finishAdjust(c)
        }
        return true
    }

    private fun finishAdjust(c: Clip?) {
        clipAdjusterCallback.onTrimFinished(c)
    }

    private var dragStartX = 0f
    private var trimRange = 0L..0L
    private var originalTrimEdge = 0L
    private fun beginDrag(rawX: Float) {
        val c = clip ?: return
        dragStartX = rawX
        trimRange = board.findFreeRange(c, isRight)
        // cap the upper bound at the total duration
        trimRange = trimRange.start..min(trimRange.endInclusive, clipAdjusterCallback.duration)
        originalTrimEdge = if (isRight) {
            c.trim.endInclusive
        } else {
            c.trim.start
        }
        clipAdjusterCallback.onTrimStarted(c, this)
    }

    private fun updateDrag(newX: Float) {
        val c = clip ?: return
        val offset = ((newX - dragStartX) / millisToPixel).toLong()
        val newEdge = originalTrimEdge + offset
        // Example for the right handle with range 2000..8000 and edge 5000: an offset of +2950
        // gives 7950, which is past 7900, so the edge jumps to 8000. An offset of -3500 gives
        // 1500, which clamps to 2000. The left handle mirrors this with a 100 band above the range
        // start.
        val trimmed = if (isRight) {
            when {
                newEdge < trimRange.start -> trimRange.start
                newEdge in trimRange.start..(trimRange.endInclusive - 100) -> newEdge.snapToCurrentTime(trimRange)

                else -> trimRange.endInclusive
            }
        } else {
            when {
                newEdge > trimRange.endInclusive -> trimRange.endInclusive
                newEdge in (trimRange.start + 100)..trimRange.endInclusive -> newEdge.snapToCurrentTime(
                    trimRange
                )
                else -> trimRange.start
            }
        }

        // Only the dragged edge changes; the other edge keeps its current value.
        c.trim = if (isRight) {
            c.trim.start..trimmed
        } else {
            trimmed..c.trim.endInclusive
        }

        clipAdjusterCallback.onTrimChanged(c, this)
    }

    // snaps to the current time when it lies in the range and is within 100 of this value
    private fun Long.snapToCurrentTime(trimRange: LongRange): Long {
        val currentTime = currentTime
        // The playhead must lie inside the free range, so snapping cannot push the edge out of it.
        return if (trimRange.contains(currentTime) && abs(this - currentTime) < 100) {
            currentTime
        } else {
            this
        }
    }

    fun detach() {
        visibility = View.INVISIBLE
        clip = null
    }
}
