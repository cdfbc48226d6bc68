/*
 * Shows a horizontal time ruler with one cell per second, each cell scale*1000 pixels wide, and
 * converts between scroll position and milliseconds. setDurationAndScale stores its inputs and
 * posts setupRuler. setupRuler sizes the cells, attaches the adapter and a decoration that pads
 * the first and last cells, and adds a scroll listener after the next layout. While a drag or
 * fling is active, updateAdjuster reports the time under the view's center through
 * adjusterCallback; setProgress works the other way, scrolling a given time under the center.
 */
package com.daldario.zongzi.ui.track.ruler

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.ui.adjuster.Adjuster
import timber.log.Timber

class TimeRulerView(context: Context, attr: AttributeSet) : RecyclerView(context, attr), Adjuster {
    private val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    private val inflater by lazy {
        LayoutInflater.from(context)
    }

    private var duration = 0L
    private var scale = 0f
    /**
     * Stays 0 until setupRuler runs, and setProgress does nothing until then.
     */
    private var itemWidth = 0

    /**
     * 0 means idle, 1 settling and 2 dragging, as set by handleScrollState; updateAdjuster reports
     * only when the value is nonzero.
     */
    override var state: Int = 0
    override var adjusterCallback: Adjuster.Callback? = null

    fun setDurationAndScale(duration: Long, scale: Float) {
        this.duration = duration
        this.scale = scale
        // setupRuler reads width, so it is deferred to the view's message queue rather than run
        // now.
        post {
            setupRuler()
        }
    }

    private val adapter = object : RecyclerView.Adapter<ItemHolder>() {
        override fun getItemViewType(position: Int): Int {
            // Only type 0 cells get a label, so a label shows every two seconds.
            return if (position % 2 == 0) 0 else 1
        }

        override fun getItemCount(): Int {
            // One cell per whole second plus one for second 0: 5500 ms gives 6 cells, numbered 0
            // to 5.
            return if (duration == 0L) 0 else (duration / 1000).toInt() + 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            return createItemView(parent)
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            if (getItemViewType(position) == 1) {
                return
            }
            bindItem(holder, position)
        }
    }

    private fun createItemView(parent: ViewGroup): ItemHolder {
        val textView = inflater.inflate(R.layout.time_ruler_item, parent, false) as TextView

        // Every cell is one second wide, so position times itemWidth is the cell's distance from
        // time 0.
        textView.width = itemWidth
        return ItemHolder(textView)
    }

    companion object {
        private const val unitDuration = 1000L
    }

    private fun bindItem(holder: ItemHolder, position: Int) {
        // Equals position, since unitDuration is 1000; position 75 reads 01:15, and minutes do not
        // wrap at 60.
        val seconds = position * unitDuration / 1000L
        val text = String.format("%02d:%02d", seconds / 60L, seconds % 60L)
        holder.textView.text = text

    }

    private fun updateAdjuster() {
        // Scrolls made with no drag or fling under way, such as those from setProgress, are not
        // reported.
        if (state == 0) {
            return
        }

        val position = layoutManager.findFirstVisibleItemPosition()
        if (position < 0) Timber.e("findFirstVisibleItemPosition <= 0")
        val holder = findViewHolderForLayoutPosition(position)
        if (holder != null) {
            // Gives the pixels scrolled past time 0. With width 1000 and itemWidth 100, cell 0
            // starts at x 450. After an 800 px scroll, cell 3 is at -50, so x is 300+50-50+500 =
            // 800, which scale 0.1 turns into 8000 ms.
            val x = ((itemWidth * holder.adapterPosition) - holder.itemView.x - (itemWidth / 2) + (width / 2)).toInt()
            adjusterCallback?.onAdjust((x / scale).toLong(), this)
        } else {
            Timber.e("holder == null")
        }
    }


    private fun handleScrollState(newState: Int) {
        state = when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                0
            }
            RecyclerView.SCROLL_STATE_DRAGGING -> {
                2
            }
            RecyclerView.SCROLL_STATE_SETTLING -> {
                1
            }
            else -> 0
        }
        updateAdjuster()
    }

    private fun setupRuler() {
        // Scale 0.1 gives 100 px cells.
        itemWidth = (scale * unitDuration).toInt()
        setLayoutManager(layoutManager)
        setAdapter(adapter)
        // A later call replaces the decoration of the one before, whose offsets came from the old
        // duration and scale.
        if (itemDecorationCount > 0) removeItemDecorationAt(0)
        addItemDecoration(object : RecyclerView.ItemDecoration() {
            // Puts the center of cell 0 under the view's center, so time 0 sits there before any
            // scroll.
            private val leftOffset by lazy {
                (width / 2 - itemWidth / 2)
            }
            private val rightOffset by lazy {
                // Lets scrolling stop with the duration under the center. For 5500 ms, 6 cells
                // overrun by 500 ms, or 50 px at scale 0.1. With width 1000 the pad is 500-50+50 =
                // 500, so at the end the view's center lies 50 px past the center of cell 5.
                val overrun = (this@TimeRulerView.adapter.itemCount * unitDuration) - this@TimeRulerView.duration
                (width / 2 - (overrun * scale).toInt() + itemWidth / 2)
            }

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = getChildAdapterPosition(view)
                if (position == 0) {
                    outRect.left += leftOffset
                }
                if (position + 1 == this@TimeRulerView.adapter.itemCount) {
                    outRect.right += rightOffset
                }
            }
        })
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed at once so the scroll listener is added only once, in place of any that
                // an earlier call added.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Drops the listener from an earlier setup so that updateAdjuster runs once per
                // scroll event.
                clearOnScrollListeners()
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        handleScrollState(newState)
                    }

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        updateAdjuster()
                    }
                })
            }
        })
    }

    override fun setProgress(timeMs: Long) {
        if (itemWidth == 0) {
            return
        }
        // E.g. scale 0.1, itemWidth 100, timeMs 2345: 234 px, position 2, remainder 34.
        val timeMarginLeft = (timeMs * scale).toInt()
        val position = timeMarginLeft / itemWidth
        val remainder = timeMarginLeft % itemWidth
        // The decoration already shifts cell 0 right, so only later cells need the centering
        // offset added here.
        val offset = if (position == 0) {
            0
        }else {
            (width / 2 - itemWidth / 2)
        }
        // Moving the cell left by the remainder brings the time under the center: in the example,
        // width 1000 puts cell 2 at 450-34 = 416.
        layoutManager.scrollToPositionWithOffset(position,
            offset-remainder);

    }

    class ItemHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
