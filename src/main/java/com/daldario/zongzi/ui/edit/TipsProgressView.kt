/*
 * Banner that shows a tip, a progress bar and an optional cancel button, inflated from
 * `tips_progress_view` into itself. `showProgress` sets the range and tip, then slides the banner
 * down from one view-height above with overshoot. `hideTips` slides it back up with anticipation,
 * resets the range to 0..0, makes it INVISIBLE and then runs the caller's block. Both animations
 * go through the view's own `animate()`.
 */
package com.daldario.zongzi.ui.edit

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import com.daldario.zongzi.R
import com.daldario.zongzi.util.AnimatorListenerAdapter
import com.daldario.zongzi.util.visible
import com.daldario.zongzi.util.setOnSingleClickListener
import kotlinx.android.synthetic.main.tips_progress_view.view.*

class TipsProgressView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    init {
        // Attaching to this view puts the layout's children directly under it, so the synthetic
        // view properties resolve here.
        LayoutInflater.from(context).inflate(R.layout.tips_progress_view, this, true)
    }

    fun showCancelButton(text: String, block: (View?) -> Unit) {
        cancelView.visible = true
        cancelView.text = text
        // `hideCancelButton` only hides the view and leaves this listener in place.
        cancelView.setOnSingleClickListener(block)
    }

    fun setProgress(progress: Int) {
        progressView.setProgress(progress)
    }

    fun setTips(tips: String) {
        tipsView.text = tips
    }

    fun showProgress(min: Int, max: Int, tips: String) {
        // Uses the current height; before the first layout the height is 0, so the banner starts
        // in place without sliding.
        translationY = -height.toFloat()
        // Made visible before sliding so the entry is drawn.
        visible = true
        progressView.setRange(min, max)
        setTips(tips)
        animate().translationY(0f).setDuration(300).setInterpolator(OvershootInterpolator()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                this@TipsProgressView.visible = true
            }
        }).start()
    }

    fun hideCancelButton() {
        cancelView.visible = false
    }

    fun hideTips(after: (() -> Unit)?) {
        animate().translationY(-height.toFloat()).setDuration(300).setInterpolator(AnticipateInterpolator()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                // The range is reset only once the banner is off-screen, so the reset is not seen.
                progressView.setRange(0, 0)
                // INVISIBLE keeps the layout space, so the height stays known for the next
                // `showProgress` offset.
                this@TipsProgressView.visibility = View.INVISIBLE
                after?.invoke()
            }
        }).start()
    }
}
