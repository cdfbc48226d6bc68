/*
 * In-app browser that takes the page address and a display style from the url and style query
 * parameters of the launching intent's data URI. A WebViewContainer loads the page. Its callback
 * drives a progress bar and swaps web-requested custom views, such as fullscreen video, into a
 * separate container while hiding the system bars. Back presses walk the web history before
 * closing, and the container is released on destroy. The activity closes at once when no url
 * parameter is present.
 */
package com.daldario.zongzi.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.daldario.zongzi.R
import com.daldario.zongzi.util.visible
import com.daldario.zongzi.web.DefaultWebCallback
import com.daldario.zongzi.web.WebViewContainer

open class WebActivity : BaseActivity() {

    /**
     * Only the value fullscreen changes behavior, through isFullscreen.
     */
    private var style = "normal"
    /**
     * System UI flags saved by enterFullscreen and put back by restoreSystemUi.
     */
    private var savedUiVisibility = 0

    override fun onBackPressed() {
        // Back leaves the activity only when the container reports that no history step was taken.
        if (!findViewById<WebViewContainer>(R.id.webViewContainer).goBack()) {
            super.onBackPressed()
        }
    }

    override val isFullscreen: Boolean
        get() = style == "fullscreen"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Parsed before super.onCreate because it sets style, which BaseActivity.onCreate reads
        // through isFullscreen.
        val url = parseUrl()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // A missing url still gets the layout inflated, then the activity finishes.
        url?.let {
            loadUrl(it)
        } ?: finish()
    }

    override fun onDestroy() {
        findViewById<WebViewContainer>(R.id.webViewContainer).release()
        super.onDestroy()
    }

    private fun parseUrl(): String? {
        intent.data?.getQueryParameter("url")?.let {
            val uri = Uri.parse(it)
            val url = if (uri.scheme.isNullOrEmpty()) {
                Uri.Builder().scheme("http").appendEncodedPath(it).toString()
            } else {
                it
            }

            // Style is read only when a url exists; a missing or empty value falls back to normal.
            style = intent.data?.getQueryParameter("style")
                    ?.takeIf { it.isNotEmpty() } ?: "normal"

            return url
        }
        return null
    }

    private fun enterFullscreen() {
        // Saved first so restoreSystemUi can return to the exact prior flags.
        savedUiVisibility = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        window.decorView.requestLayout()
        // Posted so the root change runs after the decor view's relayout. The padding left from
        // fitting system windows is zeroed so the custom view fills the screen.
        findViewById<WebViewContainer>(R.id.webViewContainer).post {
            findViewById<ConstraintLayout>(R.id.root).fitsSystemWindows = false
            findViewById<ConstraintLayout>(R.id.root).requestFitSystemWindows()
            findViewById<ConstraintLayout>(R.id.root).setPadding(0, 0, 0, 0)
        }
    }

    private fun exitFullscreen() {
        restoreSystemUi()
        findViewById<RelativeLayout>(R.id.webFullscreenContainer).removeAllViews()
        findViewById<RelativeLayout>(R.id.webFullscreenContainer).visible = false
    }

    private fun restoreSystemUi() {
        window.decorView.systemUiVisibility = savedUiVisibility
        window.decorView.requestLayout()
        findViewById<WebViewContainer>(R.id.webViewContainer).post {
            // Turning fitting back on and requesting it makes the root pad again for the now
            // visible system bars.
            findViewById<ConstraintLayout>(R.id.root).fitsSystemWindows = true
            findViewById<ConstraintLayout>(R.id.root).requestFitSystemWindows()
        }
    }

    private fun loadUrl(url: String) {
        findViewById<WebViewContainer>(R.id.webViewContainer)
                .initWebView(object : DefaultWebCallback(this@WebActivity) {
                    override fun onProgress(progress: Int) {
                        // The bar is shown on the first progress report and hidden again when
                        // loading reaches 100.
                        if (!findViewById<ProgressBar>(R.id.webProgressBar).visible) {
                            findViewById<ProgressBar>(R.id.webProgressBar).visible = true
                        }
                        findViewById<ProgressBar>(R.id.webProgressBar).progress = progress
                        if (progress == 100) {
                            findViewById<ProgressBar>(R.id.webProgressBar).visible = false
                        }
                    }

                    override fun showCustomView(view: View) {
                        showFullscreenView(view)
                    }

                    override fun hideCustomView() {
                        exitFullscreen()
                    }
                })
        findViewById<WebViewContainer>(R.id.webViewContainer)
                .loadUrl(url)
    }

    private fun showFullscreenView(view: View) {
        enterFullscreen()
        findViewById<RelativeLayout>(R.id.webFullscreenContainer).visible = true
        // Clearing before adding keeps at most one custom view in the container.
        findViewById<RelativeLayout>(R.id.webFullscreenContainer).removeAllViews()
        findViewById<RelativeLayout>(R.id.webFullscreenContainer).addView(view)
    }
}
