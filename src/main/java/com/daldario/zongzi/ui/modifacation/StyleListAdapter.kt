/*
 * Shows every TextStyles entry as a round thumbnail in a horizontal RecyclerView, which the
 * constructor wires up itself. Each bind compares the style id with selectedStyleId to decide
 * which item shows the ring. Tapping an item stores its id, which rebinds all items, and then
 * reports the id to selectionListener.
 */
package com.daldario.zongzi.ui.modifacation

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.entity.element.TextStyles
import com.daldario.zongzi.util.dp

class StyleListAdapter(private val list: RecyclerView) : RecyclerView.Adapter<StyleListAdapter.StyleViewHolder>() {

    var selectedStyleId: String? = null
        set(value) {
            field = value
            // Rebinding everything clears the ring on the old item and draws it on the new one.
            notifyDataSetChanged()
        }

    var selectionListener: ((String?) -> Unit)? = null

    init {
        list.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        list.adapter = this
        list.addItemDecoration(SpacingDecoration())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StyleViewHolder {
        return StyleViewHolder(StyleItemView(context).also {
            // A baseRadius of half the 44dp side makes the image fill the whole item.
            it.layoutParams = ViewGroup.LayoutParams(it.dp(44), it.dp(44))
            it.background = ContextCompat.getDrawable(it.context, R.drawable.shape_round_white)
            it.baseRadius = it.dp(22)
        })
    }

    override fun getItemCount(): Int {
        return TextStyles.count
    }

    override fun onBindViewHolder(holder: StyleViewHolder, position: Int) {
        // Positions for which getStyle returns null are skipped without binding.
        val style = TextStyles.getStyle(position) ?: return
        holder.styleItemView.also {
            it.imageUrl = style.thumbnail
            it.selected = style.id == selectedStyleId
            it.setOnClickListener {
                // The selection is set before the listener runs, and tapping the already selected
                // item still rebinds the list and calls the listener.
                selectedStyleId = style.id
                selectionListener?.invoke(style.id)
            }
        }
    }

    private val context: Context
        get() = list.context

    class StyleViewHolder(val styleItemView: StyleItemView) : RecyclerView.ViewHolder(styleItemView)

    class SpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // This adds a 12dp gap after every item except the last.
            if (parent.getChildAdapterPosition(view) != TextStyles.count - 1) {
                outRect.right = view.dp(12)
            }
        }
    }
}
