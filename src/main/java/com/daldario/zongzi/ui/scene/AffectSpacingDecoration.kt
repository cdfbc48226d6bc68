/*
 * Gives every grid item the same offsets: a thin margin of dp(1) on the left and right and a
 * bottom gap of twice dp(15), so rows sit far apart while columns stay close.
 */
package com.daldario.zongzi.ui.scene

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.util.dp

class AffectSpacingDecoration(parent: RecyclerView) : RecyclerView.ItemDecoration() {
    private val edgeSpacing = parent.context.dp(1)
    private val gapSize = parent.context.dp(15)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.apply {
            right = edgeSpacing
            left = edgeSpacing
            // The top is never set, so the vertical space between rows comes only from this bottom
            // gap on the row above.
            bottom = gapSize * 2
        }
    }
}
