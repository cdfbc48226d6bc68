/*
 * Shows a horizontal list of a "none" entry followed by the filters from AffectManager, and
 * previews the chosen one through the PlaybackControl in engine. Choosing an item disposes any
 * pending load, loads that affect, then previews it and sets its intensity; when saving, it writes
 * the affect id and intensity into the bound Asset through assignThumbnail and assignSpeed, then
 * calls onChanged. A FilterAdjustView slides in over the scene, and its slider changes intensity
 * live. Confirming stores the value in a per-id cache and in the asset. bindVideoElement searches
 * the list filled in onFinishInflate, so it must run after inflation.
 */
package com.daldario.zongzi.ui.scene

import android.animation.Animator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.affect.AffectItem
import com.daldario.zongzi.affect.AffectManager
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.ui.affect.AffectItemView
import com.daldario.zongzi.ui.affect.FilterAdjustView
import com.daldario.zongzi.ui.affect.FilterItem
import com.daldario.zongzi.ui.video.PlaybackControl
import com.daldario.zongzi.util.AnimatorStartAdapter
import com.daldario.zongzi.util.AnimatorListenerAdapter
import com.daldario.zongzi.util.ResourceUris
import com.daldario.zongzi.util.dp
import io.reactivex.disposables.Disposable

class FilterScene(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs), SceneSelectable {

    private val adapter = AffectAdapter()
    private lateinit var adjustView: FilterAdjustView
    /**
     * Told after the show animation starts and after the hide animation ends; it is lateinit, so
     * it must be assigned before the panel first moves.
     */
    lateinit var adjustViewCallback: AdjustViewCallback

    private var videoElement: Asset? = null
    var engine: PlaybackControl? = null

    private var selectedItem: AffectItemView? = null

    private var subscription: Disposable? = null

    private val selectedNoneThumbnail by lazy {
        ResourceUris.drawableUri(R.drawable.thumbnail_no_affect_selected, context!!.resources)
    }

    private val unselectedNoneThumbnail by lazy {
        ResourceUris.drawableUri(R.drawable.thumbnail_no_affect_unselected, context!!.resources)
    }

    /**
     * Sentinel for "no filter", compared by identity everywhere; its empty id also keeps the
     * adjust panel from opening for it.
     */
    private val noAffect = AffectItem("", "无", "", unselectedNoneThumbnail, selectedNoneThumbnail, "")

    private var selectedAffect: AffectItem = noAffect

    override var onSelect: (() -> Unit)? = null

    private val inflater by lazy { LayoutInflater.from(context) }

    private val adjustViewLayoutParams by lazy {
        ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Intensity per affect id, so each filter keeps its own value while the user switches between
     * filters.
     */
    private val progressCache = mutableMapOf<String, Float>()

    private val affects by lazy { mutableListOf<AffectItem>() }

    override fun onFinishInflate() {
        super.onFinishInflate()

        setupViews()
    }

    private fun setupViews() {
        // Setup recyclerview of filters
        affects.apply {
            clear()
            add(noAffect)
            addAll(AffectManager.filters)
        }

        val filterContainer = findViewById<RecyclerView>(R.id.filterContainer)
        filterContainer.layoutManager = LinearLayoutManager(filterContainer.context, LinearLayoutManager.HORIZONTAL, false)
        filterContainer.adapter = adapter
        // Adds 1dp on each side of every item, so neighbouring items sit 2dp apart.
        filterContainer.addItemDecoration(FilterSpacingDecoration(filterContainer))

        adapter.notifyDataSetChanged()

        // Setup adjust view
        adjustView = inflater.inflate(R.layout.filter_adjust, this, false) as FilterAdjustView
        adjustView.callback = (object : FilterAdjustView.FilterAdjustCallback {
            override fun onSliderChanged(progress: Int) {
                // Only the engine changes while sliding; the cache and the asset are left alone
                // until confirm.
                engine?.setIntensity(progress.toFloat())
            }

            // Reverts the preview to the progress the callback supplies, leaving cache and asset
            // untouched.
            override fun onCancel(progress: Int) {
                hideAdjustView()

                engine?.setIntensity(progress.toFloat())
            }

            override fun onConfirm(progress: Int) {
                hideAdjustView()

                // Cached first, so a later getProgress or reopened panel starts from the confirmed
                // value.
                setProgress(selectedAffect, progress.toFloat())
                engine?.setIntensity(progress.toFloat())
                videoElement?.apply {
                    assignSpeed(progress.toFloat())
                    onChanged()
                }
            }
        })
    }

    /**
     * The first lookup seeds the cache with progressMax; if progressMax is 100, the first call
     * returns 100 and later calls return the cached value.
     */
    private fun getProgress(affect: AffectItem): Float {
        return progressCache[affect.id]
            ?: affect.progressMax.also {
                progressCache[affect.id] = it.toFloat()
            }
    }

    private fun setProgress(affect: AffectItem, progress: Float) {
        progressCache[affect.id] = progress
    }

    fun bindVideoElement(videoElement: Asset) {
        this.videoElement = videoElement

        // The asset stores the affect id in its thumbnail field, matching what selectAffect
        // writes; a null or unknown id falls back to noAffect.
        val affectId = videoElement.thumbnailOrNull
        val currentAffect = if (affectId != null) {
            affects.firstOrNull { it.id == affectId }?.also { affectItem ->
                val speed = videoElement.speed
                // A missing speed means full intensity, so the cache gets progressMax.
                setProgress(affectItem, speed ?: affectItem.progressMax.toFloat())
            } ?: noAffect
        } else {
            noAffect
        }

        // save is false, so binding only previews and never writes back into the asset it just
        // read.
        selectAffect(currentAffect, false)
    }

    private fun showAdjustView(affect: AffectItem) {
        adjustView.filterName = affect.name
        adjustView.progress = getProgress(affect).toInt()

        // The panel starts one scene-height below and slides up to 0 over 200ms.
        adjustView.translationY = height.toFloat()
        // Stops any running slide before this one starts.
        adjustView.animate().cancel()
        adjustView.animate()
            .translationY(0f)
            .setDuration(200)
            .setInterpolator(DecelerateInterpolator())
            .setListener(object : AnimatorStartAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    // Removing first avoids adding a view that already has a parent, and re-adding
                    // puts the panel last, drawn above the other children.
                    removeView(adjustView)
                    addView(adjustView, adjustViewLayoutParams)

                    adjustViewCallback.onShown()
                }
            })
            .start()
    }

    private fun hideAdjustView() {
        adjustView.animate().cancel()
        adjustView.animate()
            .translationY(height.toFloat())
            .setDuration(200)
            .setInterpolator(DecelerateInterpolator())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    // The panel stays attached until the slide-down finishes.
                    removeView(adjustView)

                    adjustViewCallback.onHidden()
                }
            })
            .start()
    }

    private fun selectAffect(affect: AffectItem, save: Boolean = true) {
        selectedAffect = affect

        // Drops an earlier load so that a slower previous filter cannot preview over this newer
        // choice.
        subscription?.dispose()

        if (affect === noAffect) {
            engine?.play()

            if (save) {
                videoElement?.apply {
                    assignThumbnail(null)
                    assignSpeed(null)
                    onChanged()
                }
            }
        } else {
            // Preview, intensity and saving happen only once the affect has loaded.
            subscription = AffectManager.loadAffect(affect).subscribe {
                engine?.previewAffect(affect)
                engine?.setIntensity(getProgress(affect))

                if (save) {
                    videoElement?.apply {
                        assignThumbnail(affect.id)
                        assignSpeed(getProgress(affect))
                        onChanged()
                    }
                }
            }
        }
    }

    /**
     * On a tap, the panel opens for a real filter when the item view reports select. A different
     * affect hides the panel, moves the highlight and saves the new choice.
     */
    inner class AffectViewHolder(private val item: AffectItemView) : RecyclerView.ViewHolder(item) {
        fun bind(affect: AffectItem, selected: Boolean) {
            item.bind(affect, selected) {
                if (affect.id.isNotEmpty() && item.select) {
                    showAdjustView(affect)
                }

                if (affect !== selectedAffect) {
                    hideAdjustView()

                    selectedItem?.unselectItem()

                    item.selectItem()
                    selectedItem = item

                    selectAffect(affect)
                }
            }

            // Records the view bound for the current selection, so the next tap unselects the row
            // that is actually on screen.
            if (selected) {
                selectedItem = item
                selectedAffect = affect
            }
        }
    }

    inner class AffectAdapter : RecyclerView.Adapter<AffectViewHolder>() {
        override fun getItemCount() = affects.size

        override fun onBindViewHolder(holder: AffectViewHolder, position: Int) {
            val affect = affects[position]

            // Identity comparison, so only the exact selectedAffect instance is drawn as selected.
            holder.bind(affect, affect === selectedAffect)
        }

        /**
         * The filter_item layout root must be a FilterItem, or this cast throws
         * ClassCastException.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AffectViewHolder(inflater.inflate(R.layout.filter_item, parent, false) as FilterItem)
    }

    class FilterSpacingDecoration(recyclerView: RecyclerView) : RecyclerView.ItemDecoration() {
        private val spacing = recyclerView.context.dp(1)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

            outRect.right = spacing
            outRect.left = spacing
        }
    }

    /**
     * Lets the host react when the adjust panel appears or disappears.
     */
    interface AdjustViewCallback {
        fun onShown()

        fun onHidden()
    }
}
