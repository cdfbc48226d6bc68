/*
 * A panel of border choices shown in a five-column grid, where a "none" entry always comes first
 * and the borders from AffectManager follow it. onFinishInflate fills the list and attaches the
 * adapter. bindVideoElement then reads the id stored on the asset and selects the matching entry
 * without writing anything back. A tap calls applyAffect, which loads the border, passes it to the
 * engine and stores its id on the asset. selectedAffect and selectedItem carry the current choice
 * between the view holders and applyAffect, and engine must be set before a choice has any effect
 * on playback.
 */
package com.daldario.zongzi.ui.scene

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.affect.AffectItem
import com.daldario.zongzi.affect.AffectManager
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.ui.affect.AffectItemView
import com.daldario.zongzi.ui.affect.BorderItem
import com.daldario.zongzi.ui.video.PlaybackControl
import io.reactivex.disposables.Disposable

class BorderScene constructor(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), SceneSelectable {
    private val selectedNoneThumbnail: Uri by lazy(SelectedNoneThumbnailProvider(context))
    private val unselectedNoneThumbnail: Uri by lazy(UnselectedNoneThumbnailProvider(context))
    /**
     * Building this reads both lazy thumbnails at construction time, so their providers run at
     * once. Elsewhere it is matched by identity (===), so an item with equal fields is not treated
     * as none.
     */
    private val noneAffect = AffectItem("", "无", "", unselectedNoneThumbnail, selectedNoneThumbnail, "")
    private var selectedAffect = noneAffect

    private val inflater: LayoutInflater by lazy(InflaterProvider(context))
    private val affects: MutableList<AffectItem> by lazy(ListInitializer)
    private var videoElement: Asset? = null

    override var onSelect: (() -> Unit)? = null
    var engine: PlaybackControl? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        initRecycler()
    }

    private fun initRecycler() {
        // Clearing first keeps a second run from adding duplicates and keeps none at position 0.
        // With five columns, the first row holds none and four borders.
        affects.clear()
        affects.add(noneAffect)
        affects.addAll(AffectManager.borders)

        val container = findViewById<RecyclerView>(R.id.borderContainer)
        container.layoutManager = GridLayoutManager(container.context, 5)
        container.adapter = adapter
        container.addItemDecoration(AffectSpacingDecoration(container))

        adapter.notifyDataSetChanged()
    }

    fun bindVideoElement(videoElement: Asset) {
        this.videoElement = videoElement

        // Matched against the item id kept in mimeType. A null or unknown value falls back to the
        // none item.
        val border = videoElement.mimeType?.let { affectId ->
            affects.find { it.id == affectId }
        } ?: noneAffect

        applyAffect(border, false)
    }

    /**
     * Holds the load that is still pending, so a newer choice can cancel it.
     */
    private var disposable: Disposable? = null

    // When update is set, the chosen border is written back to the video element.
    private fun applyAffect(affect: AffectItem, update: Boolean = true) {
        selectedAffect = affect

        // Disposing here stops an older, slower load from applying its border after a newer choice
        // has been made.
        disposable?.dispose()
        // Choosing none only pauses the engine and clears the stored id. It never calls setAffect.
        if (affect === noneAffect) {
            engine?.pause()
            if (update) {
                videoElement?.let {
                    it.assignMimeType(null)
                    it.onChanged()
                }
            }
            return
        }

        // The engine and the asset are updated only once the load emits. If the load never emits,
        // neither of them changes.
        disposable = AffectManager.loadAffect(affect).subscribe {
            engine?.setAffect(affect)

            if (update) {
                videoElement?.let {
                    it.assignMimeType(affect.id)
                    it.onChanged()
                }
            }
        }
    }

    /**
     * The view that is highlighted now. It is set both by taps and by binding the selected entry,
     * so the old highlight can be cleared on the next tap.
     */
    private var selectedItem: AffectItemView? = null

    private val adapter = AffectAdapter()

    inner class AffectAdapter : RecyclerView.Adapter<AffectViewHolder>() {
        override fun getItemCount(): Int = affects.size
        override fun onBindViewHolder(holder: AffectViewHolder, position: Int) {
            val affect = affects[position]
            holder.bind(affect, affect === selectedAffect)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AffectViewHolder {
            // The layout has to inflate a BorderItem, or this cast throws.
            val item = inflater.inflate(R.layout.border_item, parent, false) as BorderItem
            return AffectViewHolder(item)
        }
    }

    inner class AffectViewHolder(private val item: AffectItemView) : RecyclerView.ViewHolder(item) {
        fun bind(affect: AffectItem, selected: Boolean) {
            item.bind(affect, selected) {
                // Tapping the entry that is already selected does nothing, so the same border is
                // not loaded again.
                if (affect !== selectedAffect) {
                    selectedItem?.unselectItem()
                    item.selectItem()
                    selectedItem = item
                    applyAffect(affect)
                }
            }

            // Rebinding a recycled holder for the selected entry points selectedItem at the view
            // that now shows it.
            if (selected) {
                selectedItem = item
                selectedAffect = affect
            }
        }
    }
}
