/*
 * Draws one clip of a track as a single-line text chip whose width and horizontal offset come from
 * the clip's trim scaled by millisToPixel, with trim time zero at the parent's horizontal centre.
 * A tap reports to the Callback according to the current state. Once the clip is selected, a drag
 * past the touch slop slides the trim inside the gap the track reports, cut to the duration. A
 * long press starts free dragging: horizontal moves ask the track for a free place, and a vertical
 * move past half the view height shows the disabled look and undoes the move on release. Drags
 * report onTrimStarted, onTrimChanged and onTrimFinished.
 */
package com.daldario.zongzi.ui.track.storyboard

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.daldario.zongzi.R
import com.daldario.zongzi.clip.Clip
import com.daldario.zongzi.clip.ClipTrack
import com.daldario.zongzi.util.AppFonts
import com.daldario.zongzi.util.dp
import com.daldario.zongzi.util.slop
import timber.log.Timber
import kotlin.math.abs
import kotlin.math.min

class ClipView(context: Context) : TextView(context), ClipTrimTarget {

    /**
     * Only the selected state gets onSelectedClipClicked. None and fade-out report a plain click,
     * and any other state value makes a tap report nothing.
     */
    private val clickListener = View.OnClickListener {
        when (state) {
            STATE_NONE -> callback?.onClipClicked(this, clip)
            STATE_SELECTED -> callback?.onSelectedClipClicked(this, clip)
            STATE_FADE_OUT -> callback?.onClipClicked(this, clip)
        }
    }
    /**
     * Declines once the finger has passed the slop, so the press falls back to normal handling.
     * The state is saved and restored around onClipClicked(null, null), so whatever that call sets
     * is undone. Only the look switches to free dragging; the state field keeps its value.
     */
    private val longClickListener = View.OnLongClickListener {
        if (moved) {
            return@OnLongClickListener false
        }
        freeDragging = true
        bringToFront()
        val lastState = state
        callback?.onClipClicked(null, null)
        state = lastState

        clip?.let { callback?.onTrimStarted(it, this) }

        applyState(STATE_FREE_DRAGGING)
        true
    }

    init {
        typeface = AppFonts.regularOduda
        background = ContextCompat.getDrawable(context, R.drawable.edit_clip_view_default_background)
        layoutParams = RelativeLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).also {
            it.addRule(RelativeLayout.CENTER_VERTICAL)
        }
        maxLines = 1
        textSize = 12f
        setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        ellipsize = TextUtils.TruncateAt.END
        setPadding(dp(5), 0, 0, 0)
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * The trim, its length and the allowed gap are captured on ACTION_DOWN, and every drag offset
     * is applied to these snapshots rather than to the live trim.
     */
    private var startTrim = 0L..0L
    private var trimLength = 0L
    /**
     * These getters use !! and throw a NullPointerException while no callback, or no board, is
     * set, so touch and layout code need a bound callback.
     */
    private val board: ClipTrack
        get() = callback!!.board!!
    private val currentTime: Long
        get() = callback!!.currentTime
    private val duration: Long
        get() = callback!!.duration
    private val millisToPixel: Float
        get() = callback!!.millisToPixel
    private val parentHeight: Int
        get() = callback!!.parentHeight
    private val parentWidth: Int
        get() = callback!!.parentWidth
    var clip: Clip? = null
    var callback: Callback? = null

    // the getter always reports no callback; the setter replaces [callback]
    var clipAdjusterCallback: Callback?
        get() = null
        set(value) {
            callback = value
        }
    val selected: Boolean get() = state == STATE_SELECTED
    private val touchSlop by lazy { slop }
    /**
     * Computed once from parentHeight on the first selected measure and not refreshed afterwards.
     * It makes the selected chip dp(2) taller than the parent, the same height TrimHandle measures
     * to.
     */
    private val measureSpec by lazy {
        MeasureSpec.makeMeasureSpec(
            parentHeight + dp(2),
            MeasureSpec.EXACTLY
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (state == STATE_SELECTED) {
            super.onMeasure(widthMeasureSpec, measureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    private var startTranslationX = 0f
    private var startTranslationY = 0f
    private var startRawX = 0f
    private var startRawY = 0f
    private var boundsRange = 0L..0L
    private var moved = false
    /**
     * Set by the long press and cleared only when a free drag is released. While it is set, every
     * event goes to handleFreeDragTouch.
     */
    private var freeDragging = false
    private var state = STATE_NONE

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a bound clip the view behaves as a plain TextView.
        val c = clip ?: return super.onTouchEvent(event)

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            startTranslationX = translationX
            startTranslationY = translationY
            startRawX = event.rawX
            startRawY = event.rawY
            startTrim = c.trim
            trimLength = startTrim.endInclusive - startTrim.start
            // The gap is cut to the duration so that a selected drag cannot push the clip past the
            // end.
            boundsRange = board.getGapRange(c)

            boundsRange = boundsRange.first..min(boundsRange.last, callback!!.duration)

            moved = false
            if (state == STATE_SELECTED) {
                callback?.onTrimStarted(c, this)
            }
        }
        Timber.d("event.actionMasked = ${event.actionMasked}")

        // checkMoved runs only for a selected view. Until the slop is passed, the event falls to
        // the else branch, so a short tap still reaches the click listener.
        if (state == STATE_SELECTED && checkMoved(event) && !freeDragging) {
            handleSelectedTouch(event, c)
        } else if (freeDragging) {
            handleFreeDragTouch(event)
        } else {
            // For a selected view, up or cancel here closes the onTrimStarted that was sent on
            // ACTION_DOWN.
            when (event.actionMasked) {
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> callback?.onTrimFinished(c)
            }
            return super.onTouchEvent(event)
        }

        // Drag events are not passed to super, so the TextView's own click handling does not see
        // them.
        return true
    }

    /**
     * Example: millisToPixel 0.1 and trim 2000..5000 give a width of 300 px and a translationX of
     * parentWidth / 2 + 200; parentWidth / 2 is integer division.
     */
    fun layoutToTrim() {
        val c = clip ?: return
        val lp = layoutParams ?: RelativeLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        lp.width = (millisToPixel * c.trim.length).toInt()
        layoutParams = lp

        translationX = parentWidth / 2 + (c.trim.start * millisToPixel)
    }

    /**
     * Free drag follows the raw finger offset from ACTION_DOWN. The clip stays on the track while
     * its vertical translation is under half the view height. There, the horizontal offset is
     * converted to time, and the shifted trim is kept only if the track accepts it and it ends by
     * the duration.
     */
    private fun handleFreeDrag(event: MotionEvent, released: Boolean) {
        val c = clip ?: return
        val changeX = event.rawX - startRawX
        val changeY = event.rawY - startRawY

        val pendingTrim: LongRange?
        if (abs(startTranslationY + changeY) < height / 2) {
            // shift trim
            val offset = (changeX / millisToPixel).toLong()
            val currentTrim = (startTrim.start + offset)..(startTrim.endInclusive + offset)
            // The playhead snaps before the overlap check, so a neighbour's edge wins over it.
            pendingTrim = board.tryToMoveHere(c, currentTrim.shiftTrim(currentTime))
            Timber.d("onFreeDragging currentTrim = $currentTrim && pendingTrim = $pendingTrim")

            if (pendingTrim != null && pendingTrim.endInclusive <= duration) {
                applyState(STATE_FREE_DRAGGING)
                // Snaps apply in order to 0, then the duration; a later snap overrides an earlier
                // one.
                c.trim = pendingTrim.shiftTrim(0L).shiftTrim(duration)
                callback?.onTrimChanged(c, this)
            } else {
                // The move is refused: the chip follows the finger freely while the clip keeps its
                // last accepted trim.
                applyState(STATE_DISABLE)
                translationX = startTranslationX + changeX
            }
            translationY = startTranslationY
        } else {
            pendingTrim = null
            // dragged away from the track
            applyState(STATE_DISABLE)
            translationX = startTranslationX + changeX
            translationY = startTranslationY + changeY
        }

        // On release, a position that was not accepted restores the trim from ACTION_DOWN. The
        // click is then reported again and the drag is closed with onTrimFinished.
        if (released) {
            if (pendingTrim == null || pendingTrim.endInclusive > duration) {
                translationY = startTranslationY
                c.trim = startTrim
                callback?.onTrimChanged(c, this)
            }
            // state still holds the value kept through the long press, so a clip that was selected
            // is reported with itself as the clip.
            if (state == STATE_SELECTED) {
                callback?.onClipClicked(this, c)
            } else {
                callback?.onClipClicked(this, null)
            }
            callback?.onTrimFinished(c)
            freeDragging = false
        }
    }

    private fun handleFreeDragTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> handleFreeDrag(event, false)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> handleFreeDrag(event, true)
        }
    }

    private fun handleSelectedTouch(event: MotionEvent, c: Clip) {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> dragTrim(event)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> callback?.onTrimFinished(c)
        }
    }

    /**
     * Sticky: once the slop is exceeded, moved stays true until the next ACTION_DOWN.
     */
    private fun checkMoved(event: MotionEvent): Boolean {
        if (!moved) {
            moved = abs(startRawX - event.rawX) > touchSlop ||
                    abs(startRawY - event.rawY) > touchSlop
        }
        Timber.d("selectedTouchMoved = $moved")
        return moved
    }

    /**
     * Identity check: trims of other clips are ignored.
     */
    fun onClipTrimmed(clip: Clip) {
        Timber.d("clip.trim = ${clip.trim}")
        if (clip === this.clip) {
            layoutToTrim()
        }
    }

    fun bind(clip: Clip) {
        this.clip = clip
        setOnClickListener(clickListener)
        setOnLongClickListener(longClickListener)
        text = clip.sprite.text
    }

    /**
     * Releases the clip and callback and sets the none state without calling applyState; only the
     * foreground is cleared, and the background stays as last applied.
     */
    fun reset() {
        clip = null
        callback = null
        foreground = null
        state = STATE_NONE
    }

    /**
     * The field keeps the given value while the look is mapped: any value other than selected and
     * fade-out shows the none look.
     */
    fun setState(state: Int) {
        this.state = state
        applyState(
            when (state) {
                STATE_SELECTED -> STATE_SELECTED
                STATE_FADE_OUT -> STATE_FADE_OUT
                else -> STATE_NONE
            }
        )
    }

    /**
     * Changes only the look (background, alpha, foreground) and never writes the state field. It
     * requests a layout so that onMeasure can switch to or from the selected height.
     */
    private fun applyState(state: Int) {
        val backgroundRes = when (state) {
            STATE_FREE_DRAGGING -> R.drawable.edit_clip_view_enable_background
            STATE_DISABLE -> R.drawable.edit_clip_view_disable_background
            else -> R.drawable.edit_clip_view_default_background
        }
        background = ContextCompat.getDrawable(context, backgroundRes)
        setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        alpha = if (state == STATE_FADE_OUT) 0.5f else 1f
        if (state == STATE_SELECTED) {
            foreground = ContextCompat.getDrawable(context, R.drawable.shape_clip_view_forground)
        } else {
            foreground = null
        }
        requestLayout()
    }

    fun updateText() {
        text = clip?.sprite?.text
    }

    /**
     * Example: gap 1000..9000 with start trim 2000..4000. An offset of -1500 gives 500..2500,
     * which is outside the gap and clamps to 1000..3000. An offset of +5500 gives 7500..9500,
     * which clamps to 7000..9000. Both keep the length of 2000.
     */
    private fun dragTrim(event: MotionEvent) {
        val c = clip ?: return
        val offset = ((event.rawX - startRawX) / millisToPixel).toLong()
        val currentTrim = (startTrim.start + offset)..(startTrim.endInclusive + offset)
        val outOfRange = currentTrim.start !in boundsRange || currentTrim.endInclusive !in boundsRange
        val trimmed = when {
            // The playhead snaps first, so the gap's edges win and the clip stays in its gap.
            !outOfRange -> currentTrim
                .shiftTrim(currentTime)
                .shiftTrim(boundsRange.start)
                .shiftTrim(boundsRange.endInclusive)

            boundsRange.start > currentTrim.start -> boundsRange.start..boundsRange.start + trimLength
            else -> boundsRange.endInclusive - trimLength..boundsRange.endInclusive
        }

        c.trim = trimmed

        callback?.onTrimChanged(c, this)
    }

    private val LongRange.length: Long
        get() = endInclusive - start

    // moves the whole range so that an edge lying within 100 of newX lands on it
    private fun LongRange.shiftTrim(newX: Long): LongRange {
        // Example: 1000..3000 with newX 1050 snaps the start and gives 1050..3050. With newX 2950
        // only the end snaps, giving 950..2950. The start is tried first, so it wins when both
        // edges are close.
        var outStart = start.snapValue(newX)
        var outEnd = endInclusive.snapValue(newX)

        if (outStart != start) {
            outEnd = outStart + length
        } else if (outEnd != endInclusive) {
            outStart = outEnd - length
        }

        return if (outStart != start || outEnd != endInclusive) {
            outStart..outEnd
        } else {
            this
        }
    }

    private fun Long.snapValue(newValue: Long): Long {
        // The comparison is strict: a distance of exactly 100 does not snap.
        return if (abs(newValue - this) < 100) {
            newValue
        } else {
            this
        }
    }

    /**
     * Adds click reporting to the trim callbacks. The long press passes null for both arguments,
     * and a free drag released while not selected passes null as the clip.
     */
    interface Callback : ClipAdjusterCallback {
        fun onClipClicked(clipView: ClipView?, clip: Clip?)
        fun onSelectedClipClicked(clipView: ClipView?, clip: Clip?)
    }

    /**
     * STATE_FREE_DRAGGING and STATE_DISABLE are only passed to applyState in this class, choosing
     * the free-drag backgrounds.
     */
    companion object {
        private const val STATE_NONE = 0
        private const val STATE_SELECTED = 1
        private const val STATE_FADE_OUT = 2
        private const val STATE_FREE_DRAGGING = 3
        private const val STATE_DISABLE = 4
    }
}
