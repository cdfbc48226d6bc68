/*
 * Drives a TipsProgressView through one compositing run on a 0 to 100 scale and reports the
 * outcome to a CompositeListener. startComposite sets the composing flag and shows a cancel
 * button. updateProgress moves the bar, and showFailure swaps in a retry button. finishComposite
 * clears the flag and hides the view, and the listener is called from the block passed to
 * hideTips.
 */
package com.daldario.zongzi.ui.edit

import com.daldario.zongzi.R
import com.daldario.zongzi.ZongziApplication

class CompositeProgressController(private val progressView: TipsProgressView, private val listener: CompositeListener) {
    private val resources = ZongziApplication.resources

    private val compositing by lazy { resources.getString(R.string.compositing) }

    private val compositeFailure by lazy { resources.getString(R.string.composite_failure) }

    private val compositeSuccess by lazy { resources.getString(R.string.composite_success) }

    private val cancel by lazy { resources.getString(R.string.cancel) }

    private val retry by lazy { resources.getString(R.string.retry) }

    /**
     * True from startComposite until finishComposite, so the listener is called at most once per
     * run.
     */
    private var composing = false

    fun updateProgress(progress: Int) {
        progressView.setProgress(progress)

        // Reaching 100 only changes the tip and removes cancel; onComplete is reached only through
        // finishComposite(true).
        if (progress == 100) {
            progressView.setTips(compositeSuccess)
            progressView.hideCancelButton()
        }
    }

    fun startComposite() {
        composing = true
        progressView.showProgress(0, 100, compositing)
        progressView.showCancelButton(cancel) { finishComposite() }
    }

    fun showFailure() {
        progressView.setTips(compositeFailure)
        progressView.showCancelButton(retry) { listener.onRetry() }
    }

    /**
     * Returns false and leaves the view alone when no run is active; the cancel button uses the
     * default false, so it ends in onCancel.
     */
    fun finishComposite(success: Boolean = false): Boolean {
        return if (composing) {
            composing = false
            progressView.hideTips {
                if (success) {
                    listener.onComplete()
                } else {
                    listener.onCancel()
                }
            }

            true
        } else {
            false
        }
    }

    interface CompositeListener {
        fun onRetry()
        fun onCancel()
        fun onComplete()
    }
}
