/*
 * Bottom-sheet picker that shows one inflated row per (label, value) pair and reports the tapped
 * row's value through a callback. The setters only store the items, the selected index and the
 * callback. initViews clears contentView and rebuilds every row from them. Tapping a row hides the
 * sheet and then passes that row's value, not its index, to the callback.
 */
package com.daldario.zongzi.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.daldario.zongzi.R
import com.daldario.zongzi.util.dp
import com.daldario.zongzi.util.visible

class CompositeSizeSelectorDialog: BottomSheetDialogBase() {
    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?): ViewGroup =
        inflater.inflate(R.layout.dialog_composite_size_selector, group, false) as ViewGroup

    private val inflater by lazy { LayoutInflater.from(context) }
    /**
     * In each pair, the first part is the label shown in the row and the second part is the value
     * handed to onItemSelected; a null list produces no rows.
     */
    private var items: List<Pair<String, Int>>? = null
    /**
     * A position in items; the default -1 matches no index, so no row is highlighted.
     */
    private var selectedIndex = -1
    private var onItemSelected: ((Int) -> Unit)? = null

    override fun initViews() {
        // Clearing first keeps rows from doubling if initViews runs again.
        contentView.removeAllViews()
        items?.forEachIndexed { index, pair ->
            addItemView(index, pair.first, pair.second)
        }
    }

    private fun addItemView(index: Int, content: String, value: Int) {
        // Inflated against contentView without attaching, so the row gets layout params generated
        // by contentView, which the later cast expects to be LinearLayout params.
        val itemView = inflater.inflate(R.layout.dialog_composite_size_item, contentView, false) as ConstraintLayout
        // The item's label; the dialog's container is contentView.
        val labelView = itemView.findViewById<TextView>(R.id.selection_content)
        val iconView = itemView.findViewById<ImageView>(R.id.selection_icon)

        itemView.setOnClickListener {
            hideSheet()
            // With items [("S", 36), ("M", 40)], tapping the second row reports 40.
            getOnItemSelected()?.invoke(value)
        }

        labelView.text = content
        // Rows are matched by position: with selectedIndex 1, only the second row is highlighted,
        // and an index outside the list highlights none.
        if (selectedIndex == index) {
            labelView.setTextColor(ContextCompat.getColor(context!!, R.color.app_main_color))
            itemView.setBackgroundColor(ContextCompat.getColor(context!!, android.R.color.white))
            iconView.visible = true
        } else {
            labelView.setTextColor(ContextCompat.getColor(context!!, R.color.title_normal_color))
            itemView.setBackgroundColor(ContextCompat.getColor(context!!, android.R.color.transparent))
            iconView.visible = false
        }
        contentView.addView(itemView)

        (itemView.layoutParams as LinearLayout.LayoutParams).let {
            // items is non-null here because addItemView is only reached from the forEachIndexed
            // over items. With three items, rows 0 and 1 get a 10dp bottom margin and row 2 gets
            // none, so spacing appears only between rows.
            if (index != items!!.lastIndex) {
                it.setMargins(0, 0, 0, itemView.dp(10))
            } else {
                it.setMargins(0, 0, 0, 0)
            }
        }
    }

    fun setItems(items: List<Pair<String, Int>>?) {
        this.items = items
    }

    fun setSelectedIndex(selectedIndex: Int) {
        this.selectedIndex = selectedIndex
    }

    fun getOnItemSelected(): ((Int) -> Unit)? = onItemSelected

    // Shows this dialog if a fragment manager is available.
    fun showDialog() {
        getDialogManager()?.let {
            show(it, "CompositeSizeSelectorDialog")
        }
    }

    fun setOnItemSelected(onItemSelected: ((Int) -> Unit)?) {
        this.onItemSelected = onItemSelected
    }

    companion object {
        fun create(fragmentManager: FragmentManager, block: (CompositeSizeSelectorDialog.() -> Unit)): CompositeSizeSelectorDialog {
            return CompositeSizeSelectorDialog().apply {
                setManager(fragmentManager)
                block(this)
            }
        }
    }
}
