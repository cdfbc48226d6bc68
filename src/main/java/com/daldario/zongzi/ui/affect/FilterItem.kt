/*
 * Filter item whose label shows the filter name. When selected, the label takes the selected
 * colour and rises with the thumbnail, and the cover image appears only if the item's id is
 * non-empty.
 */
package com.daldario.zongzi.ui.affect

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.daldario.zongzi.R
import com.daldario.zongzi.util.visible

class FilterItem(context: Context, attrs: AttributeSet) : AffectItemView(context, attrs) {

    override val onBind: () -> Unit = {
        findViewById<TextView>(R.id.name).text = affect.name
    }
    override val onSelect: () -> Unit = {
        val checkColor = ContextCompat.getColor(context, R.color.edit_filter_name_selected_color)
        findViewById<TextView>(R.id.name).setTextColor(checkColor)
        findViewById<TextView>(R.id.name).translationY = -translation
        if (affect.id.isNotEmpty()) {
            findViewById<ImageView>(R.id.coverView).visible = true
        }
    }
    /**
     * Undoes every change made by onSelect, including hiding the cover even if it was never shown.
     */
    override val onUnselect: () -> Unit = {
        val normalColor = ContextCompat.getColor(context, R.color.edit_filter_name_unselected_color)
        findViewById<TextView>(R.id.name).setTextColor(normalColor)
        findViewById<TextView>(R.id.name).translationY = 0f
        findViewById<ImageView>(R.id.coverView).visible = false
    }
}
