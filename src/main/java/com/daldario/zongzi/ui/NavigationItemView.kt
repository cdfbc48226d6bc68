/*
 * Shows one menu item's icon and title in a horizontal row. The navigation_item layout is inflated
 * before ButterKnife binds, so both views exist by the time bindMenuItem runs. bindMenuItem can be
 * called again at any time to refresh the icon state, the text and the click listener.
 */
package com.daldario.zongzi.ui

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.daldario.zongzi.R

class NavigationItemView(context: Context) : LinearLayout(context) {
    @BindView(R.id.image)
    lateinit var imageView: ImageView

    @BindView(R.id.text)
    lateinit var textView: TextView

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.navigation_item, this, true)
        ButterKnife.bind(this)
    }

    fun bindMenuItem(item: MenuItem, block: () -> Unit) {
        // Items whose icon is not a StateListDrawable are left blank, with no click listener.
        val drawable = item.icon as? StateListDrawable ?: return

        // The negated attribute selects the unchecked state, so the frame shown always follows
        // item.isChecked.
        drawable.setState(if (item.isChecked) intArrayOf(android.R.attr.state_checked) else intArrayOf(-android.R.attr.state_checked))

        imageView.setImageDrawable(drawable.current)
        textView.isSelected = item.isChecked
        textView.text = item.title

        setOnClickListener { block.invoke() }
    }
}
