/*
 * Builds a horizontal bar from the menu resource named by the menu attribute. The menu is inflated
 * into a MenuBuilder once in init, and one equally weighted NavigationItemView is added for each
 * item. A tap calls selectItem, which marks that item checked and rebinds every child so each icon
 * and text matches its checked state. onSelect is called only when the index changes. selectIndex
 * is the bounds-checked entry point for code, and lock makes the bar refuse touches.
 */
package com.daldario.zongzi.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.view.SupportMenuInflater
import androidx.appcompat.view.menu.MenuBuilder
import com.daldario.zongzi.R

@SuppressLint("RestrictedApi")
class NavigationLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val menuBuilder by lazy { MenuBuilder(context) }

    private val menuInflater: MenuInflater by lazy { SupportMenuInflater(context) }

    /**
     * When true, gestures that start on the bar are refused, so items cannot be tapped.
     */
    var lock = false

    var onSelect: ((Int) -> Unit)? = null

    /**
     * Starts at 0, so selecting index 0 before any other item does not fire onSelect.
     */
    private var selectedIndex = 0

    init {
        orientation = HORIZONTAL

        // An id of 0 means no menu, leaving the bar empty.
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.NavigationLayout)
        if (styledAttributes.hasValue(R.styleable.NavigationLayout_menu)) {
            val resId = styledAttributes.getResourceId(R.styleable.NavigationLayout_menu, 0)
            if (resId != 0) {
                menuInflater.inflate(resId, menuBuilder)
            }
        }
        styledAttributes.recycle()

        populateItems()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev!!.actionMasked == MotionEvent.ACTION_DOWN) {
            // While locked, the gesture is not handled here and parents may intercept it
            if (lock) {
                requestDisallowInterceptTouchEvent(false)
                return false
            }
            // Otherwise, ancestors are kept from intercepting the rest of this gesture, so a
            // scrolling parent cannot take over a tap.
            requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun populateItems() {
        // Clearing first keeps exactly one child per menu item in menu order, so a child index
        // equals a menu index, which selectItem relies on.
        removeAllViews()

        val size = menuBuilder.size()
        for (index in 0 until size) {
            val menuItem = menuBuilder.getItem(index)
            addView(createItemView(menuItem, index), createItemLayoutParams())
        }
    }

    private fun createItemView(item: MenuItem, index: Int): NavigationItemView {
        return NavigationItemView(context).also { view ->
            view.bindMenuItem(item) { selectItem(index) }
        }
    }

    private fun createItemLayoutParams(): ViewGroup.LayoutParams {
        // A width of MATCH_PARENT with weight 1 splits the row evenly: with four items, each one
        // gets a quarter of the width.
        return LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).also {
            it.weight = 1F
            it.gravity = Gravity.CENTER_VERTICAL
        }
    }

    private fun selectItem(index: Int) {
        menuBuilder.getItem(index).isChecked = true
        for (childIndex in 0 until childCount) {
            (getChildAt(childIndex) as NavigationItemView).bindMenuItem(menuBuilder.getItem(childIndex)) {
                selectItem(childIndex)
            }
        }
        // Reselecting the current index still rebinds the children but does not notify.
        if (selectedIndex != index) onSelect?.invoke(index)
        selectedIndex = index
    }

    fun selectIndex(index: Int) {
        // Out-of-range indices are ignored, including every index when the menu is empty.
        if (index in 0 until menuBuilder.size()) selectItem(index)
    }
}
