/*
 * Shows the bound item's name only when PackageInfoHolder.debug is set, and hides the label
 * otherwise.
 */
package com.daldario.zongzi.ui.affect

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.daldario.zongzi.R
import com.daldario.zongzi.util.PackageInfoHolder
import com.daldario.zongzi.util.visible

class BorderItem(context: Context, attrs: AttributeSet?) : AffectItemView(context, attrs) {

    override val onBind: () -> Unit = {
        if (PackageInfoHolder.debug) {
            findViewById<TextView>(R.id.name).visible = true
            findViewById<TextView>(R.id.name).text = affect.name
        } else {
            findViewById<TextView>(R.id.name).visible = false
        }
    }
    /**
     * No extra selection styling here, so only the base class's thumbnail swap and lift apply.
     */
    override val onSelect: () -> Unit = { }
    override val onUnselect: () -> Unit = { }
}
