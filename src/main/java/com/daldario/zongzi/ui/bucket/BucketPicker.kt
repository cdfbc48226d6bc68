/*
 * Runs a top-sheet album picker. setup installs the adapter, loads the bucket list (reusing a list
 * kept from an earlier setup call on the same instance) and makes the title bar open or hide the
 * sheet. Opening sizes the sheet from the row count, fades in a dim background and expands it; the
 * list shows an "all" row followed by one row per bucket. Tapping a row stores it in
 * selectedBucket, flags a pending dismissal and hides the sheet, and the callback fires only when
 * the behavior later reports the hidden state. setup must run before the sheet opens, because
 * updateScrollerHeight asserts that the adapter is non-null.
 */
package com.daldario.zongzi.ui.bucket

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.activity.BaseActivity
import com.daldario.zongzi.media2.MediaBucket
import com.daldario.zongzi.media2.VideoRepository
import com.daldario.zongzi.util.visible
import com.daldario.zongzi.utils.topsheet.TopSheetBehavior
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BucketPicker(
    private val activity: BaseActivity
) {

    private val bucketList: RecyclerView by lazy {
        activity.findViewById<RecyclerView>(R.id.bucket_list)
    }

    /**
     * The click listener is attached only when this lazy view is first read, which happens in
     * expandSheet or in the sheet callback.
     */
    private val background: View by lazy {
        activity.findViewById<View>(R.id.bucket_view_background).apply {
            // 5: hidden
            setOnClickListener { behavior.setState(5) }
        }
    }

    private val bucketName: TextView by lazy {
        activity.findViewById<TextView>(R.id.bucket)
    }

    private val scroller: View by lazy {
        activity.findViewById<View>(R.id.scroller)
    }

    private val dropdown: ImageView by lazy {
        activity.findViewById<ImageView>(R.id.dropdown)
    }

    private val behavior: TopSheetBehavior<View> by lazy {
        TopSheetBehavior.from(scroller).apply {
            setTopSheetCallback(object : TopSheetBehavior.TopSheetCallback() {

                override fun onStateChanged(bottomSheet: View, oldState: Int, newState: Int) {
                    // Any state other than dragging, settling or expanded removes the overlay, so
                    // it disappears once the sheet has hidden.
                    if (!isSheetOpen()) {
                        background.visible = false
                    }
                    // Report the selection once the sheet has been hidden after a pick
                    if (newState == 5 && dismissPending) {
                        dismissPending = false
                        bucketCallback?.invoke(selectedBucket)
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float, isOpening: Boolean?) {
                    // The overlay fades only while closing, e.g. an offset of 0.8 gives alpha 0.4;
                    // opening relies on the animation in expandSheet instead.
                    if (slideOffset > 0 && isOpening == false) {
                        background.alpha = slideOffset / 2
                    }
                    // The arrow turns with the sheet: an offset of 0.5 gives 90 degrees and 1
                    // gives 180.
                    dropdown.rotation = 180 * slideOffset
                }
            })
            setHideable(true)
            setSkipCollapsed(true)
        }
    }

    private val selectedBackground by lazy {
        ContextCompat.getColor(activity, R.color.white)
    }

    private val itemHeight: Int by lazy {
        activity.resources.getDimensionPixelSize(R.dimen.bucket_item_height)
    }

    private val titleAll: String by lazy {
        activity.resources.getString(R.string.pickup_title_list_all)
    }

    private val buckets = mutableListOf<MediaBucket>()

    /**
     * The sum of all bucket sizes, shown on the "all" row.
     */
    private var totalCount = 0

    /**
     * Null means all buckets; the holders compare against it to highlight the chosen row.
     */
    var selectedBucket: MediaBucket? = null

    /**
     * Holds the first loaded list so later setup calls skip the repository.
     */
    private var cachedBuckets: List<MediaBucket>? = null

    /**
     * Set only by resetTitle and cleared when the hidden state arrives, so hiding through the
     * title bar, the overlay or collapseIfExpanded never reports a selection.
     */
    private var dismissPending = false

    private var bucketCallback: ((MediaBucket?) -> Unit)? = null

    private fun expandSheet() {
        background.visible = true
        background.alpha = 0f
        // The height is set before expanding so the sheet opens at a size that fits the current
        // row count.
        updateScrollerHeight()
        background.animate().alpha(0.5f).setDuration(500).start()
        // 3: expanded
        behavior.setState(3)
        // Rebinding refreshes the highlight and shows any buckets loaded while the sheet was
        // hidden, since setBuckets skips the notify then.
        bucketList.adapter?.notifyDataSetChanged()
    }

    // 1: dragging, 3: expanded, 2: settling
    private fun TopSheetBehavior<View>.isSheetOpen(): Boolean {
        return state == 1 ||
                state == 3 ||
                state == 2
    }

    private fun updateScrollerHeight() {
        // The count includes the "all" row.
        val listHeight = itemHeight * bucketList.adapter!!.itemCount
        val container = if (activity is ContextThemeWrapper) {
            activity
        } else {
            throw RuntimeException("getScreenHeight : the context should be ContextThemeWrapper")
        }
        val screenHeight = container.resources.displayMetrics.heightPixels.toDouble()
        // With 100px rows and a 2000px screen, 12 rows give 1200, which is under 1600, so 1200 is
        // used; 20 rows give 2000, so the height becomes 1400.
        val sheetHeight = if (listHeight < screenHeight * 0.8) {
            listHeight
        } else {
            (screenHeight * 0.7).toInt()
        }

        // Assigning the params back makes the view apply the new height.
        val scrollerLayoutParams = scroller.layoutParams
        scrollerLayoutParams.height = sheetHeight
        scroller.layoutParams = scrollerLayoutParams
    }

    private fun resetTitle() {
        dismissPending = true
        behavior.setState(5)
        bucketName.text = selectedBucket?.name ?: titleAll
    }

    /**
     * Returns whether the sheet was open and got hidden, so the caller knows if the event was
     * used.
     */
    fun collapseIfExpanded(): Boolean {
        if (behavior.isSheetOpen()) {
            behavior.setState(5)
            return true
        }
        return false
    }

    fun setup(callback: (MediaBucket?) -> Unit) {
        bucketList.layoutManager = LinearLayoutManager(activity, OrientationHelper.VERTICAL, false)
        // The adapter must exist before the title bar can open the sheet.
        bucketList.adapter = BucketAdapter()

        (cachedBuckets?.let { Single.just(it) } ?: VideoRepository.listBuckets(activity).doOnSuccess { cached ->
            cachedBuckets = cached
        }).subscribe {
            setBuckets(it)
        }
        this.bucketCallback = callback
        bucketName.text = titleAll

        // The title bar toggles the sheet between hidden and expanded.
        activity.findViewById<View>(R.id.album_title_layout).setOnClickListener {
            if (behavior.isSheetOpen()) {
                behavior.setState(5)
            } else {
                expandSheet()
            }
        }
    }

    private fun setBuckets(buckets: List<MediaBucket>) {
        this.buckets.clear()
        this.buckets += buckets
        totalCount = this.buckets.sumBy { it.size }
        // A hidden sheet is not refreshed; expandSheet rebinds when it opens.
        if (behavior.state != 5) {
            bucketList.adapter?.notifyDataSetChanged()
        }
    }

    private inner class BucketAdapter : RecyclerView.Adapter<BucketViewHolder>() {

        // The first row stands for all buckets
        override fun getItemCount(): Int = buckets.size + 1

        /**
         * Row 0 binds null for "all", and later rows shift by one, e.g. position 3 shows
         * buckets[2].
         */
        override fun onBindViewHolder(holder: BucketViewHolder, position: Int) {
            if (position == 0) {
                holder.bind(null)
            } else {
                holder.bind(buckets[position - 1])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BucketViewHolder {
            val itemView = LayoutInflater.from(activity).inflate(R.layout.bucket_item, parent, false) as ViewGroup
            return BucketViewHolder(itemView)
        }

    }

    private inner class BucketViewHolder(
        itemView: ViewGroup
    ) : RecyclerView.ViewHolder(itemView) {

        private val nameView: TextView = itemView.findViewById(R.id.name)

        private val sizeView: TextView = itemView.findViewById(R.id.size)

        private val thumbnailView: ImageView = itemView.findViewById(R.id.thumbnail)

        private var disposable: Disposable? = null

        fun bind(bucket: MediaBucket?) {
            val name = bucket?.name ?: titleAll
            val size = bucket?.size ?: totalCount
            val id = bucket?.bucketId

            // A null id matches a null selection, so the "all" row is highlighted when no bucket
            // is picked.
            if (id == selectedBucket?.bucketId) {
                itemView.setBackgroundColor(selectedBackground)
            } else {
                // Holders are recycled, so an earlier highlight must be cleared.
                itemView.background = null
            }

            nameView.text = name
            sizeView.text = size.toString()

            // Disposing the earlier load keeps a recycled holder from getting a late bitmap for
            // the bucket it showed before.
            disposable?.dispose()
            if (bucket != null) {
                disposable = bucket.loadThumbnail()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { thumbnailView.setImageBitmap(it) }
            }
            // resetTitle hides the sheet, and the callback then runs once the hidden state is
            // reported.
            itemView.setOnClickListener {
                selectedBucket = bucket
                resetTitle()
            }
        }

    }

}
