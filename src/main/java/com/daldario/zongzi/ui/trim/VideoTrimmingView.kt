/*
 * Shows a video as a horizontal strip of frame thumbnails and lays a draggable range bar over it,
 * so the user can pick a trim start and end in milliseconds. load stores the duration and
 * listener, then waits for the strip's first layout. After that, onLayoutSized works out the
 * pixel-to-millisecond scale, builds the FrameAdapter and starts tracking scroll. Every time value
 * is computed as (windowIn scroll offset + handle position relative to edgeOffset) ×
 * pixelsToMillis. Handle drags and scrolling send seek positions and the trimmed duration to
 * TrimListener, and the full range is sent only while the strip is not scrolling.
 */
package com.daldario.zongzi.ui.trim

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.ButterKnife
import com.daldario.zongzi.R
import com.daldario.zongzi.ui.edit.drawCursor
import com.daldario.zongzi.ui.track.timeline.FrameThumbnailLoader
import com.daldario.zongzi.util.dpf
import timber.log.Timber
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

internal class VideoTrimmingView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private val sequence: RecyclerView by lazy { findViewById<RecyclerView>(R.id.sequence) }
    private val rangeBar by lazy { RangeBar(context) }
    /**
     * Milliseconds spread across the whole track width when the video is longer than this; a
     * shorter video is stretched to fill the track instead.
     */
    private val timeInWindow by lazy { context.resources.getInteger(R.integer.trim_window_millis) }

    private val generator = FrameThumbnailLoader(context)

    /**
     * 手柄的宽度
     */
    private val handleWidth: Float

    /**
     * 影片缩略图区域两端的留白
     */
    private val edgeOffset: Int

    private var adapter: FrameAdapter? = null
    private var duration = 0L
    /**
     * Horizontal scroll offset of the strip in pixels, summed from each onScrolled dx. It is added
     * to handle positions to turn them into timeline pixels.
     */
    private var windowIn = 0

    /**
     * 影片缩略图区域的宽度
     */
    private var trackWidth = 0

    /**
     * 水平方向每个像素代表多少毫秒
     */
    private var pixelsToMillis = 0.0

    /**
     * 一个范围最小能有多少个像素
     */
    private var minimalPixels = 0

    private var callback: TrimListener? = null
    private var scrollState: Int = 0

    val trimIn: Long
        get() {
            val leftPosition = rangeBar.getLeftPosition()
            // Example: with windowIn 300, leftPosition 50 and 10 ms per pixel, trimIn is 3500 ms,
            // and it is never negative.
            val trimIn = ((windowIn + leftPosition) * pixelsToMillis).roundToLong()
                .coerceAtLeast(0)
            Timber.d("trimIn = $trimIn ; windowIn = $windowIn ; leftPosition = $leftPosition ; pixelsToMillis = $pixelsToMillis")
            return trimIn
        }

    val trimOut: Long
        get() {
            val rightPosition = rangeBar.getRightPosition()
            // leftoverPixels adds the fraction of the duration that the thumbnail items do not
            // cover, so a right handle at the far end can reach the full duration; the result is
            // capped at duration.
            val trimOut =
                (((windowIn + rightPosition) + (adapter?.getLeftoverPixels() ?: 0f)) * pixelsToMillis).roundToLong()
                    .coerceAtMost(duration)
            Timber.d("trimOut = $trimOut ; windowIn = $windowIn ; rightPosition = $rightPosition ; pixelsToMillis = $pixelsToMillis")
            return trimOut
        }

    /**
     * An end equal to either the full duration or the window length counts as untrimmed, so only a
     * moved start or any other end reports true.
     */
    val trimmed: Boolean
        get() = trimIn != 0L || (trimOut != duration && trimOut != timeInWindow.toLong())

    fun setProgress(progress: Long) {
        // Converts milliseconds back to range bar x: to timeline pixels, minus the scroll offset,
        // plus the left spacer. Example: 5000 ms at 10 ms/px with windowIn 300 and edgeOffset 100
        // gives x 300.
        rangeBar.setCursorPosition((progress / pixelsToMillis).toInt() - windowIn + edgeOffset)
    }

    private fun setScrollState(scrollState: Int) {
        this.scrollState = scrollState

        // Sends the trim range only once a scroll or fling settles, not on every intermediate
        // scroll step.
        if (this.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            dispatchTrim()
        }
    }

    private fun dispatchTrim() {
        if (callback != null) {
            // A negative cursor position hides the playback cursor, because drawCursor skips it.
            rangeBar.setCursorPosition(-1)
            callback?.onTrimRangeChanged(trimIn, trimOut)
        }
    }

    private fun onScrolledBy(dx: Int) {
        windowIn += dx
        // Scrolling back (dx < 0) seeks to the left handle's time; scrolling forward seeks to the
        // right handle's time.
        dispatchSeek(dx < 0)
    }

    private fun dispatchTrimDuration() {
        callback?.onTrimDurationChanged(trimOut - trimIn)
    }

    private fun dispatchSeek(isLeft: Boolean) {
        if (callback != null) {
            // Truncates rather than rounds, and clamps to 0..duration-1 so the seek target stays
            // inside the video.
            val position =
                ((windowIn + if (isLeft) rangeBar.getLeftPosition() else rangeBar.getRightPosition()) * pixelsToMillis).toLong()
                    .coerceAtLeast(0)
                    .coerceAtMost(duration - 1)
            rangeBar.setCursorPosition(-1)
            callback?.onSeek(position)
        }
    }

    fun load(videoUri: Uri, duration: Long, callback: TrimListener) {
        // A zero duration returns before anything is stored, so the view never lays out its track
        // and onReady is never called.
        if (duration == 0L) {
            return
        }

        this.duration = duration
        Timber.d("duration is $duration")
        this.callback = callback
        generator.setVideoUri(videoUri)
        // The strip's width is unknown until layout, so setup is deferred to the first global
        // layout.
        sequence.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                onLayoutSized(sequence.width, sequence.height)
            }
        })
    }

    fun release() {
        generator.release()
    }

    private fun onLayoutSized(width: Int, height: Int) {
        // The track excludes the blank spacers of edgeOffset at both ends.
        trackWidth = width - edgeOffset * 2
        // Example: a 30000 ms window on a 1000 px track gives 30 ms per pixel; a 10000 ms video on
        // the same track gives 10 ms per pixel and fills it.
        pixelsToMillis = min(duration, timeInWindow.toLong()).toDouble() / trackWidth
        // Rounded up so the minimum range is never shorter than the configured milliseconds; for
        // example, 1000 ms at 30 ms/px gives 34 px.
        minimalPixels = ceil(context.resources.getInteger(R.integer.trim_minimal_millis) / pixelsToMillis).toInt()
        val manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        sequence.layoutManager = manager
        // The strip height is passed as the frame width, so full thumbnails are square.
        adapter = FrameAdapter(context, generator, duration, height, edgeOffset, pixelsToMillis)
        sequence.adapter = adapter
        // The scroll listener is attached only after the adapter's next layout pass, so scroll
        // callbacks from that first layout do not change windowIn or trigger a seek.
        sequence.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                sequence.viewTreeObserver.removeOnGlobalLayoutListener(this)
                sequence.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        onScrolledBy(dx)
                    }

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        setScrollState(newState)
                    }
                })
            }
        })

        // Shows the selection over the full track; moving the whole selection is always allowed
        // only when the entire video fits in one window.
        rangeBar.show(duration <= timeInWindow)
        callback?.onReady()
        // Gives the listener the initial range right after onReady.
        dispatchTrim()
    }

    /**
     * Overlay covering the whole view. left and right are the inner edges of the selection in this
     * view's pixels, and the handles are drawn just outside them.
     */
    private inner class RangeBar(context: Context) : View(context), View.OnTouchListener {
        private val outerBackgroundPaint by lazy {
            Paint().apply {
                color = outerBackgroundColor
                style = Paint.Style.FILL
            }
        }
        private val innerStrokePaint by lazy {
            Paint().apply {
                color = appMainColor
                strokeWidth = innerStrokeWidth
                style = Paint.Style.STROKE
                isAntiAlias = true
            }
        }
        private val handlePaint by lazy {
            Paint().apply {
                isAntiAlias = true
            }
        }
        private val cursorPaint by lazy {
            Paint().apply {
                isAntiAlias = true
            }
        }
        private val appMainColor by lazy { ContextCompat.getColor(context, R.color.app_main_color) }

        internal val handleColor by lazy { ContextCompat.getColor(context, R.color.white) }
        private val innerStrokeWidth by lazy { dpf(2) }
        private val cursorWidth by lazy { dpf(2) }
        private val outerBackgroundColor by lazy { ContextCompat.getColor(context, R.color.gray_background_80fafafa) }

        private var left = 0
        private var right = 0

        /**
         * 0：无拖动；1：左手柄；2：右手柄；3：整个选区
         */
        private var dragMode = 0
        /**
         * Distance from the touch x to the edge being dragged, so the edge keeps its offset from
         * the finger instead of jumping under it.
         */
        private var dragOffset = 0
        private var ready = false
        private var cursorPosition = 0

        /**
         * 画面可见范围是否可以大于素材范围（素材过短时）
         */
        private var allowFullWidth = false

        /**
         * The bar's vertical extent follows the thumbnail strip, not this view's own height.
         */
        private val bottomY: Float
            get() = topY + sequence.height
        private val topY: Float
            get() = sequence.top.toFloat()

        init {
            setOnTouchListener(this)
        }

        /**
         * Drawing order puts the mask under the handles, and the outline and cursor on top.
         */
        override fun onDraw(canvas: Canvas) {
            if (!ready) {
                return
            }

            drawMask(canvas)
            drawHandle(canvas, left - handleWidth, false)
            drawHandle(canvas, right.toFloat(), true)
            drawSelection(canvas)
            drawCursor(canvas)
        }

        /**
         * Returning false for a down that misses the handles and the window lets the touch pass to
         * the strip underneath, so it can scroll.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val x = event.x.toInt()
            var handled = true
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> handled = beginDrag(x)
                MotionEvent.ACTION_MOVE -> handled = onDrag(x)
                MotionEvent.ACTION_UP -> {
                    dragMode = 0
                    // Releasing a handle during a fling leaves the range report to setScrollState
                    // when the scroll settles.
                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        dispatchTrim()
                    }
                }
                else -> handled = false
            }
            if (handled) {
                invalidate()
            }
            return handled
        }

        private fun drawMask(canvas: Canvas) {
            canvas.drawRect(0f, topY, left.toFloat(), bottomY, outerBackgroundPaint)
            canvas.drawRect(right.toFloat(), topY, canvas.width.toFloat(), bottomY, outerBackgroundPaint)
        }

        /**
         * Draws a rounded rectangle, then overlays a plain rectangle on one half so that half
         * loses its rounded corners: the left half for the left handle and the right half for the
         * right handle.
         */
        private fun drawHandle(canvas: Canvas, x: Float, isLeft: Boolean) {
            handlePaint.color = appMainColor
            handlePaint.style = Paint.Style.FILL

            //左右手柄
            canvas.drawRoundRect(
                x,
                topY,
                x + handleWidth,
                bottomY,
                20.0f,
                20.0f,
                handlePaint
            )

            //左手柄右边补齐;右手柄左半部补齐
            if (isLeft) {
                canvas.drawRect(
                    x,
                    topY,
                    x + handleWidth / 2,
                    bottomY,
                    handlePaint
                )
            } else {
                canvas.drawRect(
                    x + handleWidth / 2,
                    topY,
                    x + handleWidth,
                    bottomY,
                    handlePaint
                )
            }

            //手柄前的竖杠
            handlePaint.color = handleColor
            handlePaint.style = Paint.Style.STROKE
            handlePaint.strokeWidth = innerStrokeWidth
            handlePaint.strokeCap = Paint.Cap.ROUND

            canvas.drawLine(
                x + handleWidth / 2 - 16.0f / 2,
                height * 1.0f / 2 - height * 1.0f / 4 / 2,
                x + handleWidth / 2 - 16.0f / 2,
                height * 1.0f / 2 + height * 1.0f / 4 / 2,
                handlePaint
            )
            canvas.drawLine(
                x + handleWidth / 2 + 16.0f / 2,
                height * 1.0f / 2 - height * 1.0f / 4 / 2,
                x + handleWidth / 2 + 16.0f / 2,
                height * 1.0f / 2 + height * 1.0f / 4 / 2,
                handlePaint
            )
        }

        private fun drawSelection(canvas: Canvas) {
            // The outline is inset by half the stroke width at top and bottom so the stroke stays
            // within the strip.
            canvas.drawRect(
                left.toFloat() - innerStrokeWidth / 2,
                topY + innerStrokeWidth / 2,
                right + innerStrokeWidth / 2,
                bottomY - innerStrokeWidth / 2,
                innerStrokePaint
            )
            //圆角比手柄的圆角要小啊-。-
            canvas.drawRoundRect(
                left - innerStrokeWidth / 2,
                topY + innerStrokeWidth / 2,
                right + innerStrokeWidth / 2,
                bottomY - innerStrokeWidth / 2,
                10.0f,
                10.0f,
                innerStrokePaint
            )
        }

        private fun drawCursor(canvas: Canvas) {
            if (cursorPosition < 0) {
                return
            }

            canvas.drawCursor(
                cursorPaint, context, cursorWidth, cursorPosition.toFloat(), topY, bottomY
            )

        }

        /**
         * Called only after layout, when width is known; resets the selection to the whole track.
         */
        fun show(fullWidth: Boolean) {
            ready = true
            left = edgeOffset
            right = width - edgeOffset
            allowFullWidth = fullWidth
            invalidate()
        }

        /**
         * Both positions are measured from the start of the track, with edgeOffset removed.
         */
        fun getLeftPosition() = left - edgeOffset

        fun getRightPosition() = right - edgeOffset

        /**
         * Redraws only when the value changes.
         */
        fun setCursorPosition(cursorPosition: Int) {
            if (this.cursorPosition != cursorPosition) {
                this.cursorPosition = cursorPosition
                invalidate()
            }
        }

        /**
         * Moving the whole selection is allowed only when it is narrower than a third of the bar,
         * unless allowFullWidth is set. For example, on a 1080 px bar a 300 px selection can be
         * moved and a 400 px one cannot.
         */
        private fun hitWindow(x: Int): Boolean {
            dragOffset = left - x
            val windowHit = left <= x && right - 1 >= x
            return windowHit && ((right - left) < (width / 3) || allowFullWidth)
        }

        /**
         * The left handle's hit area is the handleWidth pixels just left of left, matching where
         * drawHandle paints it.
         */
        private fun hitLeftHandle(x: Int): Boolean {
            dragOffset = left - x
            return x >= (left - handleWidth) && x < left
        }

        private fun hitRightHandle(x: Int): Boolean {
            dragOffset = right - x
            return x >= right && x < (right + handleWidth)
        }

        /**
         * Handles are tested before the window, and the chain stops at the first hit, so
         * dragOffset keeps the value set by the test that matched.
         */
        private fun beginDrag(x: Int): Boolean {
            if (hitLeftHandle(x)) {
                dragMode = 1
            } else if (hitRightHandle(x)) {
                dragMode = 2
            } else if (hitWindow(x)) {
                dragMode = 3
            } else {
                dragMode = 0
                return false
            }

            return true
        }

        private fun onDrag(x: Int): Boolean {
            var handled = true
            when (dragMode) {
                1 -> {
                    val nxtLeft = x + dragOffset
                    left = if (isValidRange(nxtLeft, right)) {
                        nxtLeft
                    } else {
                        // On an invalid move, the handle snaps to whichever bound is nearer (ties
                        // go to the upper bound). Example: bounds 100 and 500 with nxtLeft 520
                        // give 500; nxtLeft 80 gives 100.
                        snapToBound(edgeOffset, nxtLeft, right - minimalPixels)
                    }
                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        dispatchSeek(true)
                    }
                    // The duration is reported on every move, even while the strip scrolls.
                    dispatchTrimDuration()
                }
                2 -> {
                    val nxtRight = x + dragOffset
                    right = if (isValidRange(left, nxtRight)) {
                        nxtRight
                    } else {
                        snapToBound(left + minimalPixels, nxtRight, width - edgeOffset)
                    }

                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        dispatchSeek(false)
                    }
                    dispatchTrimDuration()
                }
                3 -> {
                    val nxtLeft = x + dragOffset
                    // The right edge moves by the same delta so the width stays fixed; an invalid
                    // move is dropped rather than clamped.
                    val nxtRight = right + nxtLeft - left
                    if (isValidRange(nxtLeft, nxtRight)) {
                        left = nxtLeft
                        right = nxtRight

                        if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                            dispatchSeek(true);
                        }
                    }
                }
                else -> handled = false
            }
            return handled
        }

        private fun isValidRange(left: Int, right: Int): Boolean {
            // Strictly wider than minimalPixels and kept within the spacers on both sides.
            return right - left > minimalPixels && left >= edgeOffset && right <= width - edgeOffset
        }

        private fun snapToBound(left: Int, right: Int, upper: Int): Int {
            return if (right - left >= upper - right) upper else left
        }
    }

    /**
     * All times passed to the listener are in milliseconds from the start of the video.
     */
    interface TrimListener {
        fun onReady()
        fun onSeek(position: Long)
        fun onTrimRangeChanged(start: Long, end: Long)

        /**
         * 修剪区域长度
         */
        fun onTrimDurationChanged(duration: Long)
    }

    /**
     * A frame whose time no longer matches the holder's current frameTime is ignored, so a
     * recycled holder does not show a bitmap requested for an earlier position.
     */
    private class FrameViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        FrameThumbnailLoader.FrameCallback {
        var frameTime = 0L

        override fun onFrameReady(frame: Bitmap?, frameTime: Long) {
            frame ?: return
            if (frameTime != this.frameTime) {
                return
            }
            (itemView as ImageView).setImageBitmap(frame)
        }

    }

    /**
     * Item layout is: a leading spacer, the full frames, an optional partial frame, and a trailing
     * spacer.
     */
    private class FrameAdapter(
        private val context: Context,
        private val generator: FrameThumbnailLoader,
        duration: Long,
        private val frameWidth: Int,
        private val spacerWidth: Int,
        pixelsToMillis: Double
    ) : RecyclerView.Adapter<FrameViewHolder>() {
        private val frameDuration: Int
        private var fullFrameCount = 0
        private var partialFrameFlag = 0
        private var partialFrameWidth = 0

        private val leftoverPixels: Float

        fun getLeftoverPixels(): Float {
            return leftoverPixels
        }

        init {
            // Milliseconds covered by one frame width.
            frameDuration = (frameWidth * pixelsToMillis).roundToInt()

            val durationPixels = duration / pixelsToMillis
            var fullFrameCount = (durationPixels / frameWidth).toInt()
            val partialFrameWidth = durationPixels - fullFrameCount * frameWidth
            if (partialFrameWidth == 0.0) {
                partialFrameFlag = 0
            } else if (frameWidth / partialFrameWidth > 20 && fullFrameCount > 0) {
                partialFrameFlag = 1
                fullFrameCount--
                this.partialFrameWidth = (frameWidth + partialFrameWidth).toInt()
            } else {
                partialFrameFlag = 1
                this.partialFrameWidth = partialFrameWidth.toInt()
            }

            // Pixels lost when the partial width was truncated to an integer. Example:
            // durationPixels 1003.4 gives a 103 px partial frame and 0.4 leftover; trimOut adds
            // this back.
            leftoverPixels = max(
                0f,
                (durationPixels - (fullFrameCount * frameWidth + this.partialFrameWidth * partialFrameFlag)).toFloat()
            )
            Timber.d("littlePixel : $leftoverPixels")
            this.fullFrameCount = fullFrameCount
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FrameViewHolder {
            val itemView: View = when (viewType) {
                TYPE_BLANK -> View(context).apply {
                    layoutParams = ViewGroup.LayoutParams(spacerWidth, frameWidth)
                }
                else -> ImageView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        if (viewType == TYPE_LITTLE) {
                            partialFrameWidth
                        } else {
                            frameWidth
                        }, frameWidth
                    )
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
            }
            return FrameViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: FrameViewHolder, position: Int) {
            val itemViewType = getItemViewType(position)
            if (itemViewType == TYPE_BLANK) {
                return
            }
            val frame = position - 1
            // Position 0 is the leading spacer, so the frame index is position - 1, and its time
            // is index × frameDuration.
            holder.frameTime = (frame * frameDuration).toLong()
            // A non-null bitmap is shown at once; otherwise the holder is passed as the callback
            // for onFrameReady.
            val bitmap = generator.requestFrame((frame * frameDuration).toLong(), holder)
            if (bitmap != null) {
                holder.onFrameReady(bitmap, holder.frameTime)
            } else {
                // Only full frames get a black placeholder.
                if (itemViewType == TYPE_FRAME) {
                    (holder.itemView as ImageView).setImageDrawable(context.getDrawable(R.color.black));
                }
            }
        }

        /**
         * Example: with 9 full frames and a partial frame there are 11 items. Position 0 is blank,
         * 1–9 are frames, 10 is the partial frame and 11 is blank; without a partial frame,
         * position 10 is the trailing blank.
         */
        override fun getItemViewType(position: Int) = when {
            position == 0 -> TYPE_BLANK
            position - 1 >= fullFrameCount -> if (position == fullFrameCount + partialFrameFlag + 1) {
                TYPE_BLANK
            } else TYPE_LITTLE
            else -> TYPE_FRAME
        }

        override fun getItemCount() = 1 + fullFrameCount + partialFrameFlag + 1

        override fun getItemId(position: Int) = (position * frameDuration).toLong()

    }

    companion object {
        private const val TYPE_FRAME = 0
        private const val TYPE_BLANK = 1
        private const val TYPE_LITTLE = 2
    }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.VideoTrimmingView)
        // Default handle width and spacer width are 200 and 100 pixels when the attributes are
        // absent.
        handleWidth = a.getDimensionPixelSize(R.styleable.VideoTrimmingView_handleWidth, 200).toFloat()
        edgeOffset = a.getDimensionPixelSize(R.styleable.VideoTrimmingView_edgeOffset, 100);
        a.recycle()

        LayoutInflater.from(context).inflate(R.layout.widget_video_trimming, this, true)
        ButterKnife.bind(this)

        rangeBar.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Added after inflation, so the range bar draws over the strip and receives touches before
        // it.
        addView(rangeBar)
    }
}
