/*
 * Shows one label's text as a single-line strip whose width and horizontal position come from
 * times. bind stores the start time and text, and updateWidth later sizes and places the view from
 * that stored time, so bind has to run first.
 */
package com.daldario.zongzi.ui.track.storyboard

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.daldario.zongzi.R
import com.daldario.zongzi.bubble.label.Label
import com.daldario.zongzi.util.dp
import timber.log.Timber

class ClipTextView(context: Context) : TextView(context) {
    /**
     * Stays 0 until bind sets it.
     */
    var startTime = 0L
    init {
        setupStyle()
    }

    private fun setupStyle() {
        background = ContextCompat.getDrawable(context, R.drawable.edit_clip_view_default_background)
        // Starts with zero width; updateWidth sets the real width.
        layoutParams = RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.MATCH_PARENT)
        maxLines = 1
        textSize = 12f
        setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        ellipsize = TextUtils.TruncateAt.END
        setPadding(dp(5), 0, 0, 0)
        gravity = Gravity.CENTER_VERTICAL
    }

    fun bind(sprite: Label, startTime: Long) {
        this.startTime = startTime
        text = sprite.text
    }

    fun recycle() {

    }

    /**
     * Width is the time gap times scale, and the left edge is the earlier of the two times times
     * scale, plus half of basicOffset. For example, startTime 1000, startOffset 3000, scale 0.1
     * and basicOffset 400 give width 200 and translationX 100 + 200 = 300.
     */
    fun updateWidth(basicOffset: Int, startOffset: Long, scale: Float) {
        // Falls back to fresh params only when none are attached yet.
        val lp = layoutParams ?: ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.width = (Math.abs(startOffset - startTime) * scale).toInt()
        Timber.d("adjust width=${lp.width},translation = ${Math.min(startTime,startOffset) * scale}")
        layoutParams = lp
        translationX = Math.min(startTime,startOffset) * scale + (basicOffset / 2)
    }
}
