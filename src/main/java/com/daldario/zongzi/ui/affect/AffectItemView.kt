/*
 * Base for a selectable item view. bind stores the item and click handler, then applies the
 * selected or unselected look, and subclasses add their own styling through the onBind, onSelect
 * and onUnselect hooks. Selecting shows the selected thumbnail and lifts the top layout.
 */
package com.daldario.zongzi.ui.affect

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.daldario.zongzi.R
import com.daldario.zongzi.affect.AffectItem
import com.daldario.zongzi.fresco.Drawee
import com.daldario.zongzi.util.dpf

abstract class AffectItemView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    // Vertical offset applied to the selected item
    protected val translation by lazy { dpf(10) }

    /**
     * Subclasses supply these. bind sets affect first, then calls onSelect or onUnselect, and
     * calls onBind last.
     */
    abstract val onBind: () -> Unit
    abstract val onSelect: () -> Unit
    abstract val onUnselect: () -> Unit
    protected lateinit var affect: AffectItem

    var select: Boolean = false

    private var clickListener: (() -> Unit)? = null

    init {
        setOnClickListener {
            clickListener?.invoke()
        }
    }

    private fun setImageUri(uri: String) {
        (findViewById<Drawee>(R.id.draweeView))
                .setImageUri(uri, false, true)
    }

    fun unselectItem() {
        setImageUri(affect.thumbnail.toString())
        findViewById<carbon.widget.ConstraintLayout>(R.id.topLayout).translationY = 0f
        select = false
        onUnselect()
    }

    /**
     * Moves topLayout up by translation (10 dp, negated so it rises). Call it only after bind,
     * because reading an unset lateinit affect throws.
     */
    fun selectItem() {
        setImageUri(affect.selectedThumbnail.toString())
        findViewById<carbon.widget.ConstraintLayout>(R.id.topLayout).translationY = -translation
        select = true
        onSelect()
    }

    /**
     * The click handler is kept in a field because the listener set in init calls whichever
     * handler was bound last.
     */
    fun bind(affect: AffectItem, selected: Boolean, clickListener: () -> Unit) {
        this.affect = affect
        this.select = selected
        this.clickListener = clickListener

        if (selected)
            selectItem()
        else
            unselectItem()

        onBind()
    }
}
