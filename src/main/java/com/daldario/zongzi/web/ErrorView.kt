/*
 * Overlay shown over the web page while it loads or after it fails, switching between a loader and
 * a refresh panel with the error code, description and URL. showError puts it into the error
 * state, and a tap then runs retry, which hides the panel, shows the loader and calls the refresh
 * action after a short delay. finishLoading ends loading and, with autoHide on, hides the whole
 * overlay. Both outcomes are passed to loadResultCallback.
 */
package com.daldario.zongzi.web

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.daldario.zongzi.R
import com.daldario.zongzi.util.visible

class ErrorView(context: Context) : androidx.constraintlayout.widget.ConstraintLayout(context) {
    interface LoadResultListener {
        fun onLoaded(url: String?)
        fun onLoadError(errorCode: Int?, description: String?, failingUrl: String?)
    }

    init {
        // Inflated without attaching so that it can be added with explicit MATCH_PARENT
        // constraint-layout params, which make the content fill the overlay.
        val childView = LayoutInflater.from(context).inflate(R.layout.web_error_view, this, false)
        addView(childView, androidx.constraintlayout.widget.ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    private var refreshClickListener: View.OnClickListener? = null

    var autoHide = true

    var loadResultCallback: LoadResultListener? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        showLoader()
    }

    private fun showLoader() {
        findViewById<TextView>(R.id.loader).apply {
            visible = true
        }
    }

    private fun hideLoader() {
        findViewById<TextView>(R.id.loader).apply {
            visible = false
        }
    }

    /**
     * With autoHide off, the loader and refresh panel keep their current state after a successful
     * load; with it on, this view hides, so it no longer takes the page's touches.
     */
    fun finishLoading(url: String?) {
        if (autoHide) {
            resetState()
        }
        loadResultCallback?.onLoaded(url)
    }

    fun setRefreshListener(refreshListener: (View) -> Unit) {
        // The click hides the panel and shows the loader first, which makes retry ignore further
        // taps until the next error; the refresh action runs 500 ms later on the view passed to
        // onClick.
        refreshClickListener = View.OnClickListener {
            findViewById<LinearLayout>(R.id.refresh).apply {
                visible = false
            }
            showLoader()
            it?.postDelayed({
                refreshListener(it)
            }, 500)
        }

        setOnClickListener {
            retry()
        }
    }

    fun retry() {
        // Only the error state passes this check: panel visible and loader hidden, which showError
        // sets and a refresh click clears.
        if (findViewById<LinearLayout>(R.id.refresh).visible &&
                !findViewById<TextView>(R.id.loader).visible) {

            refreshClickListener?.onClick(this)
        }
    }

    private fun resetState() {
        hideLoader()
        findViewById<LinearLayout>(R.id.refresh).apply {
            visible = false
        }
        visible = false
    }

    fun showError(code: Int?, description: String?, url: String?) {
        visible = true
        hideLoader()
        findViewById<LinearLayout>(R.id.refresh).apply {
            visible = true
        }

        findViewById<TextView>(R.id.code).apply {
            text = this@ErrorView.context.getString(R.string.web_error_code, code)
        }

        findViewById<TextView>(R.id.description).apply {
            text = description
        }

        findViewById<TextView>(R.id.url).apply {
            text = url
        }

        loadResultCallback?.onLoadError(code, description, url)
    }
}
