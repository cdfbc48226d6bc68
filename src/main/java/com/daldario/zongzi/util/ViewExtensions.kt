/*
 * View helpers: a click listener that drops clicks within a second of the last accepted one, dp
 * conversions forwarded to Context, a visibility flag, and touch slop.
 */
package com.daldario.zongzi.util

import android.view.View
import android.view.ViewConfiguration

fun View.setOnSingleClickListener(onClick: (View?) -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        // Each listener keeps its own timestamp, and starting at 0 lets the first click through.
        private var lastClick: Long = 0

        override fun onClick(view: View?) {
            val now = System.currentTimeMillis()
            if (now - lastClick > 1000) {
                // avoid clicking two times within 1 second
                lastClick = now
                onClick.invoke(view)
            }
        }
    })
}

fun View.dpf(dp: Int): Float =
    context.dpf(dp)

fun View.dp(dp: Int): Int =
    context.dp(dp)

var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        // False maps to GONE, so the view gives up its layout space, and INVISIBLE reads back as
        // false.
        visibility = if (value) View.VISIBLE else View.GONE
    }

val View.slop: Int get() =
    ViewConfiguration.get(context).scaledTouchSlop
