/*
 * Shows a video's frames as a horizontal strip of square thumbnails in a RecyclerView and converts
 * between the strip's scroll position and a time. bind stores the trim range, duration and source,
 * then posts initSequence so the sequence has its measured width. That width spans timelineLength
 * milliseconds and yields pixelsToMillis, which the adapter, setProgress and notifySeek all use.
 * Half-width insets at both ends let any point reach the centre, and notifySeek reports that
 * centre's time to the Adjuster callback only while a scroll is active.
 */
package com.daldario.zongzi.ui.track.timeline

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.ui.adjuster.Adjuster
import timber.log.Timber

class VideoTimelineView(
    context: Context,
    attrs: AttributeSet
) : RelativeLayout(context, attrs),
    Adjuster {

    override var adjusterCallback: Adjuster.Callback? = null
    /**
     * Mirrors the RecyclerView scroll state as 0 idle, 1 settling and 2 dragging, and notifySeek
     * does nothing at 0.
     */
    override var state: Int = 0

    private val sequence: RecyclerView by lazy { this.findViewById<RecyclerView>(R.id.sequence) }
    /**
     * Thumbnails are square, with this view's height as their side.
     */
    private val itemSize: Int get() = height
    private val thumbnailLoader: FrameThumbnailLoader by lazy {
        FrameThumbnailLoader(
            context
        )
    }
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    var duration: Long = 0L

    private val timelineLength: Int

    init {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.VideoTimelineView)
        // First styleable attribute, defaulting to 10000 ms across the full sequence width.
        timelineLength = typedArray.getInt(0, 10000)
        typedArray.recycle()
        LayoutInflater.from(context).inflate(R.layout.widget_video_timeline, this, true)
    }

    /**
     * Returns the scroll distance in pixels: the item's start in the content minus its on-screen
     * x, with the leading half-width inset cancelled by adding width / 2. For example, width 1000,
     * itemSize 100 and item 3 at x = -20 give 20 + 300 + 500 = 820.
     */
    private fun getSequenceOffset(): Int? {
        // 以第一个可见的 item 为基准,计算播放线(视图中点)在整条序列中的像素偏移
        val position = layoutManager.findFirstVisibleItemPosition()
        if (position < 0) {
            Timber.d("findFirstVisibleItemPosition <= 0")
        }
        val holder = sequence.findViewHolderForAdapterPosition(position)
        return if (holder != null) {
            (-holder.itemView.x + (itemSize * holder.adapterPosition + width / 2)).toInt()
        } else {
            Timber.d( "holder == null")
            // A missing holder gives null, and notifySeek then skips the report.
            null
        }

    }

    private fun notifySeek() {
        if (state == 0) {
            return
        }
        Timber.d( "seek")
        val offset = getSequenceOffset()
        if (offset != null) {
            // Converts pixels to ms from the strip start, with inPoint not added; for example, 820
            // px at 10 ms/px gives 8200.
            adjusterCallback?.onAdjust((offset * pixelsToMillis).toLong(), this)
        }
    }

    /**
     * Reverses getSequenceOffset. For example, time 8200 at 10 ms/px, itemSize 100 and width 1000
     * give totalOffset 820, position 8, leftOffset 20 and offset 480, so the centre lands 20 px
     * into item 8. Position 0 gets no width / 2 because its own inset already holds that padding.
     * While state stays 0, this scroll is not reported back through notifySeek.
     */
    override fun setProgress(time: Long) {
        if (itemSize == 0) {
            return
        }
        val totalOffset: Int = (time / pixelsToMillis).toInt()
        val position: Int = totalOffset / itemSize
        val leftOffset: Int = totalOffset % itemSize
        val offset: Int = -leftOffset + if (position == 0) 0 else (width / 2)
        layoutManager.scrollToPositionWithOffset(position, offset)
    }

    /**
     * ms/1pixel
     */
    var pixelsToMillis: Float = 0f
    private var sequenceWidth = 0
    private var inPoint: Long = 0
    private var outPoint: Long = 0

    /**
     * @param videoElement 获取视频帧的位置[inPoint, outPoint)
     */
    fun bind(videoElement: Asset, callback: OnSeekListener) {
        inPoint = videoElement.trimInValue
        outPoint = videoElement.trimOutValue
        duration = videoElement.duration
        seekListener = callback
        // The uri must be non-null, or !! throws.
        thumbnailLoader.setVideoUri(videoElement.uri!!)
        // Posting waits for layout, so the sequence's width and height are known.
        post {
            initSequence(sequence.width, sequence.height)
        }
    }

    private var seekListener: OnSeekListener? = null

    fun release() {
        thumbnailLoader.release()
    }


    private fun onScrollStateChanged(scrollState: Int) {
        state = when (scrollState) {
            RecyclerView.SCROLL_STATE_IDLE -> 0
            RecyclerView.SCROLL_STATE_DRAGGING -> 2
            RecyclerView.SCROLL_STATE_SETTLING -> 1
            else -> 0
        }
        notifySeek()
    }

    interface OnSeekListener {
        fun onRangeChanged(start: Long, end: Long)
    }

    private fun initSequence(sequenceWidth: Int, sequenceHeight: Int) {
        this.sequenceWidth = sequenceWidth
        // For example, width 1000 with the default 10000 ms gives 10 ms per pixel.
        pixelsToMillis = timelineLength.toFloat() / this.sequenceWidth
        sequence.layoutManager = layoutManager
        sequence.adapter = ThumbnailAdapter(
            context,
            thumbnailLoader,
            inPoint,
            duration,
            itemSize,
            pixelsToMillis
        )
        sequence.addItemDecoration(SpacingDecoration())

        // The scroll listener is added once, after the first layout following adapter setup; the
        // layout listener removes itself.
        sequence.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                sequence.viewTreeObserver.removeOnGlobalLayoutListener(this)
                sequence.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        this@VideoTimelineView.onScrollStateChanged(newState)
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        notifySeek()
                    }
                })
            }
        })

        // Reports the raw trim range stored by bind.
        seekListener?.onRangeChanged(inPoint, outPoint)
    }

    /**
     * timestamp is relative to the strip start, while frames arrive with absolute times, so
     * baseTime is subtracted before comparing. This drops frames meant for a position the holder
     * no longer shows.
     */
    private class ThumbnailViewHolder(itemView: View, private val baseTime: Long) :
        RecyclerView.ViewHolder(itemView), FrameThumbnailLoader.FrameCallback {
        var timestamp: Long = 0
        override fun onFrameReady(bitmap: Bitmap?, timestamp: Long) {
            showThumbnail(bitmap, timestamp)
        }

        fun showThumbnail(bitmap: Bitmap?, timestamp: Long) {
            if (bitmap == null || timestamp - baseTime != this.timestamp) {
                return
            }
            (itemView as ImageView).setImageBitmap(bitmap)
        }
    }

    private class ThumbnailAdapter(
        private val context: Context,
        private val generator: FrameThumbnailLoader,
        private val startTime: Long, // 起点
        duration: Long,
        private val thumbnailWidth: Int, // 节点宽度
        pixelsToMillis: Float // ms / pixel
    ) : RecyclerView.Adapter<ThumbnailViewHolder>() {
        private val itemMillis: Int // item元素间隔

        init {
            // ms covered by one full thumbnail, truncated; for example, 100 px at 10 ms/px gives
            // 1000.
            itemMillis = (thumbnailWidth * pixelsToMillis).toInt()
        }

        private val trailingCount: Int // 尾部的元素
        private val lastWidth: Int // 尾部元素的宽度
        private val fullCount: Int // 满格的元素

        init {
            // count is the whole duration in pixels. For example, 23450 ms at 10 ms/px gives 2345
            // px: full 23 and remainder 45, and 100/45 = 2 adds a 45 px trailing item. A remainder
            // of 4 gives 100/4 = 25 > 20, so the last item widens to 104 px and fullCount becomes
            // 22.
            val count = (duration / pixelsToMillis).toInt()
            val width = thumbnailWidth
            val full = count / width
            val remainder = count - full * width
            if (remainder == 0) {
                trailingCount = 0
                lastWidth = 0
                fullCount = full
            } else if (width / remainder > 20 && full > 0) {
                // 余下的宽度过小时并入最后一帧
                trailingCount = 1
                lastWidth = width + remainder
                fullCount = full - 1
            } else {
                trailingCount = 1
                lastWidth = remainder
                fullCount = full
            }
        }

        override fun onBindViewHolder(holder: ThumbnailViewHolder, position: Int) {
            val itemViewType = getItemViewType(position)
            val timestamp = (position * itemMillis).toLong()
            holder.timestamp = timestamp
            // The holder is passed as the FrameCallback for a frame that arrives later.
            val bitmap = generator.requestFrame(timestamp + startTime, holder)
            if (bitmap != null) {
                // On a miss, full items get a black placeholder, and the trailing item keeps
                // whatever image it already had.
                holder.showThumbnail(bitmap, timestamp + startTime)
            } else if (itemViewType == 0) {
                (holder.itemView as ImageView).setImageDrawable(context.getDrawable(R.color.black))
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Type 0 marks full-width items and 2 the trailing one, so a recycled view is never
            // reused with the wrong width.
            return if (position < fullCount) {
                0
            } else {
                2
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThumbnailViewHolder {
            val imageView = ImageView(context)
            val layoutParams = when (viewType) {
                0 -> ViewGroup.LayoutParams(thumbnailWidth, thumbnailWidth)
                else -> ViewGroup.LayoutParams(lastWidth, thumbnailWidth)
            }
            imageView.layoutParams = layoutParams
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            return ThumbnailViewHolder(imageView, startTime)
        }

        override fun getItemCount(): Int {
            return fullCount + trailingCount
        }

        override fun getItemId(position: Int): Long {
            // Each item's start time in ms from the strip start.
            return (itemMillis * position).toLong()
        }
    }

    /**
     * Insets the first item's left and the last item's right by half the strip width, so either
     * end can scroll to the centre line; a single item gets both.
     */
    private class SpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            if (position == 0) {
                outRect.left += parent.width / 2
            }
            if (position + 1 == parent.adapter?.itemCount) {
                outRect.right += parent.width / 2
            }
        }
    }
}
