/*
 * Shows a clip track as a horizontal scrolling timeline, with one view per clip inside an inner
 * RelativeLayout. Time and scroll offset convert through millisToPixel: setProgress scrolls to a
 * time, and user scrolls turn the offset back into a time for adjusterCallback. A click selects a
 * clip, sets the state of every clip view and attaches two trim handles. A second click on the
 * selected clip asks for an edit. Trim callbacks lay out the handles and the clip view again, and
 * report a segment whenever the trim starts or stops covering the current time.
 */
package com.daldario.zongzi.ui.track.storyboard

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.daldario.zongzi.bubble.label.Label
import com.daldario.zongzi.clip.Clip
import com.daldario.zongzi.clip.ClipTrack
import com.daldario.zongzi.clip.Segment
import com.daldario.zongzi.ui.adjuster.Adjuster
import com.daldario.zongzi.util.setOnSingleClickListener
import timber.log.Timber

class StoryBoardView : ObservableScrollView, Adjuster, ClipView.Callback, ClipAdjusterCallback {
    interface Callback {
        fun onClearSelection()

        fun onClipUpdated(clip: Clip?)
        fun onClipEdit(clip: Clip?)

        fun onBoardChanged()
        fun onTrimStarted()
        fun onClipDeleted(clip: Clip)
        fun onSegmentChanged(segment: Segment)

        fun onSelectionChanged(clip: Clip?)
    }

    /**
     * Both handles are built lazily and added to innerView on first use; attachBoard detaches
     * them, which also creates them.
     */
    private val leftHandle: TrimHandle by lazy { TrimHandle(false, this, context).apply { innerView.addView(this) } }
    private val rightHandle: TrimHandle by lazy { TrimHandle(true, this, context).apply { innerView.addView(this) } }

    override val parentHeight: Int
        get() = height

    override val parentWidth: Int
        get() = width

    override fun setProgress(time: Long) {
        Timber.d("setProgress")
        // Setting state to 0 keeps onScrolled from sending this scroll back through
        // adjusterCallback. Example: time 2000 with millisToPixel 0.1 scrolls to x = 200.
        state = 0
        currentTime = time

        val scrollX = (time * millisToPixel).toInt()
        smoothScrollTo(scrollX, 0)

        updatePendingWidth()

        requestLayout()
    }

    var storyBoardViewCallback: Callback? = null

    private val recycler by lazy { ClipViewManager(innerView, this@StoryBoardView) }

    fun attachBoard(board: ClipTrack) {
        // Every later change to the board rebuilds the clip views through refreshClips.
        board.addChangeCallback { onBoardUpdated() }
        this.board = board
        onBoardUpdated()

        leftHandle.detach()
        rightHandle.detach()

    }

    override fun onClipClicked(clipView: ClipView?, clip: Clip?) {
        this.selectClip(clip)
        storyBoardViewCallback?.onSelectionChanged(clip)
    }

    override fun onTrimChanged(clip: Clip, from: Any) {
        recycler.findView(clip)?.let {
            leftHandle.layoutForClip(clip)
            rightHandle.layoutForClip(clip)
            it.onClipTrimmed(clip)

            // Report a new segment only when the trim starts or stops covering the current time
            val inTrim = clip.trim.contains(currentTime)
            if (inTrim != this.inTrim) {
                this.inTrim = inTrim

                // The sprites come from the segment at the current time, or start empty, and are
                // keyed by lane, so only this clip's lane is added or removed.
                val sprites = board?.findSegmentAt(currentTime)?.sprites ?: SparseArray()
                if (inTrim) {
                    sprites.put(clip.lane, clip.sprite)
                } else {
                    sprites.remove(clip.lane)
                }

                val newSegment = Segment(0L..0L, sprites)
                storyBoardViewCallback?.onSegmentChanged(newSegment)
            }

            storyBoardViewCallback?.onClipUpdated(clip)
        }
    }

    override fun onTrimStarted(clip: Clip, from: Any) {
        disableIntercept()
        // Records the starting coverage, so onTrimChanged reports only real transitions.
        this.inTrim = clip.trim.contains(currentTime)
        storyBoardViewCallback?.onTrimStarted()
    }

    override fun onTrimFinished(clip: Clip?) {
        // The clip's change is sent once the drag ends, and the parent may intercept touches
        // again.
        clip?.notifyChange(clip)
        enableIntercept()
        storyBoardViewCallback?.onBoardChanged()
    }

    fun deleteClip(clipView: ClipView?, clip: Clip?) {
        if (clip != null) {
            // The clip leaves the board, and the selection is cleared, before the deletion is reported.
            removeClip(clip)

            storyBoardViewCallback?.onClipDeleted(clip)
        }

    }

    override fun onSelectedClipClicked(clipView: ClipView?, clip: Clip?) {
        storyBoardViewCallback?.onClipEdit(clip)
    }

    fun handleClipClick(clipView: ClipView?, clip: Clip?) {
        // A clip counts as selected only if a ClipView holding it has its selected flag set.
        if (clip != null && findClipView { it.clip == clip && it.selected } != null) {
            onSelectedClipClicked(clipView, clip)
        } else {
            onClipClicked(clipView, clip)
        }
    }

    fun setupTimeline(
        duration: Long,
        millisPerPixel: Float
    ) {
        this.duration = duration
        // The pixel rate is the reciprocal of millisPerPixel. Example: 10 ms per pixel gives 0.1,
        // so a duration of 60000 gives 6000 px, and with a width of 1080 the inner view is 7080 px
        // wide. The extra width lets the scroll offset reach every time from 0 to duration.
        this.millisToPixel = 1 / millisPerPixel

        val timeWidth = (duration * millisToPixel).toInt()
        val openWidth = timeWidth + width

        innerView.layoutParams = ViewGroup.LayoutParams(openWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        // innerView becomes a child of this view here, so its clip views appear only after this
        // call.
        addView(innerView)

        requestLayout()
    }


    override var state: Int = 0
    override var adjusterCallback: Adjuster.Callback? = null
    override var currentTime: Long = 0L
    override var duration: Long = 0L
    override var board: ClipTrack? = null

    private var pendingView: ClipTextView? = null
    /**
     * Whether the selected clip's trim covered currentTime at the last check.
     */
    private var inTrim = false

    private val innerView: RelativeLayout by lazy {
        RelativeLayout(context).apply {
            // Children may draw outside their own bounds.
            clipChildren = false

        }
    }

    override var millisToPixel: Float = 1f

    constructor(context: Context) : super(context) {
        initView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initView(attrs, defStyle)
    }

    private fun initView(attrs: AttributeSet?, defStyle: Int) {
        isHorizontalScrollBarEnabled = false
        onScrollListener = object : ObservableScrollView.OnScrollListener {
            override fun onScrolled(l: Int, t: Int, oldl: Int, oldt: Int) {
                // Only nonzero scroll states come from the user. Example: l = 200 with
                // millisToPixel 0.1 gives 2000.
                if (state != 0) {
                    Timber.d("onScrollChanged ${innerView.left}")
                    currentTime = (l / millisToPixel).toLong()
                    adjusterCallback?.onAdjust(currentTime, this@StoryBoardView)
                }
            }

            override fun onScrollStateChanged(state: Int) {
                Timber.d("onScrollStateChanged $state")
                // Both branches store the reported state, so any nonzero state turns time
                // reporting back on.
                this@StoryBoardView.state =
                    if (this@StoryBoardView.state == 0 && state == 2) {
                    2
                } else {
                    state
                }
            }
        }

        // A tap on empty timeline space clears the selection.
        innerView.setOnSingleClickListener {
            onClipClicked(null, null)
        }
    }

    /**
     * Children that are not ClipView are skipped, and the first match is returned.
     */
    private inline fun findClipView(predicate: (ClipView) -> Boolean): ClipView? {
        for (i in 0 until innerView.childCount) {
            val child = innerView.getChildAt(i)
            if (child is ClipView && predicate(child)) {
                return child
            }
        }

        return null
    }

    private inline fun forEachClipView(block: (ClipView) -> Unit) {
        for (i in 0 until innerView.childCount) {
            (innerView.getChildAt(i) as? ClipView)?.let { block(it) }
        }
    }

    fun addPendingClip(pendingAddSprite: Label, time: Long) {
        // Clears any selection before the pending view is shown.
        onClipClicked(null, null)

        pendingView = ClipTextView(context)
        pendingView?.bind(pendingAddSprite, time)
        // Index 0 draws the pending view beneath the clip views.
        innerView.addView(pendingView, 0)

        refreshClips()
    }

    fun removePendingClip(time: Long): LongRange? {
        val pending = pendingView
        if (pending != null) {
            Timber.d("removeView pendding add clip view")
            innerView.removeView(pending)
            pending.recycle()
        }

        pendingView = null

        requestLayout()
        return if (pending != null) {
            val start = pending.startTime
            // The range is ordered whichever way the user moved. Example: start 5000 and time 3000
            // give 3000..5000. It is null when there was no pending view.
            start.coerceAtMost(time)..start.coerceAtLeast(time)
        } else null
    }

    fun refreshClipText(clip: Clip) {
        recycler.findView(clip)?.updateText()
    }

    private fun onBoardUpdated() {
        refreshClips()
    }

    /**
     * Each clip gets a view laid out to its trim, then views for clips no longer on the board are
     * recycled; with no board, every view is recycled.
     */
    private fun refreshClips() {
        val clipTrack = board
        if (clipTrack != null) {
            clipTrack.clips.forEach {
                val clipView = recycler.obtainView(it)
                clipView.layoutToTrim()
            }

            recycler.recycleExcluded(clipTrack.clips)
            updatePendingWidth()

            requestLayout()
        } else {
            recycler.recycleAll()

            requestLayout()
        }
    }

    private fun updatePendingWidth() {
        // The pending view's width follows currentTime, so it is refreshed after each scroll or
        // relayout.
        pendingView?.updateWidth(width, currentTime, millisToPixel)
    }

    private fun removeClip(clip: Clip) {
        this.board?.removeClip(clip)
        // Listeners hear the selection cleared after the clip has left the board.
        storyBoardViewCallback?.onClearSelection()

        selectClip(null)
    }

    private fun selectClip(clip: Clip?) {

        // With no clip, every view gets state 0; otherwise the chosen clip's view gets 1 and every
        // other view gets 2.
        forEachClipView { clipView ->
            if (clip == null) {
                clipView.setState(0)
            } else {
                if (clipView.clip == clip) {
                    clipView.setState(1)
                } else {
                    clipView.setState(2)
                }
            }
        }

        if (clip != null) {
            // Both handles attach to the same clip, so they always move together.
            leftHandle.attachClip(clip)
            rightHandle.attachClip(clip)
        } else {
            leftHandle.detach()
            rightHandle.detach()
        }
    }
}
