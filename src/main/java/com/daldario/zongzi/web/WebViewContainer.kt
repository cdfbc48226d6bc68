/*
 * Hosts a WebView and an optional ErrorView overlay and switches between them as pages load or
 * fail. initWebView must run first: it creates and configures the WebView, wires in a
 * ContainerWebViewClient whose PageListener is this container, and forwards custom-view and
 * progress events to the WebViewCallback; until then loadUrl and goBack do nothing. On an error
 * the WebView is hidden and the error view shown, with one created if none was given, and a later
 * finished page reverses this. release removes and destroys the WebView.
 */
package com.daldario.zongzi.web

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import com.daldario.zongzi.util.loadUrlWithHeaders
import com.daldario.zongzi.util.visible

class WebViewContainer : RelativeLayout, ContainerWebViewClient.PageListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    interface WebViewCallback {
        fun showCustomView(view: View)
        fun hideCustomView()
        fun onPageLoaded(url: String)
        fun handleUri(uri: Uri)
        fun onProgress(progress: Int)
    }

    private var webView: WebView? = null

    private var errorView: ErrorView? = null

    private var webViewClient: ContainerWebViewClient? = null

    private fun canGoBack(): Boolean {
        return webView?.canGoBack() ?: false
    }

    fun loadUrl(url: String) {
        webView?.apply {
            loadUrlWithHeaders(url)
        }
    }

    /**
     * Returns false when there is no history to go back to, so the caller can handle the back
     * action itself.
     */
    fun goBack(): Boolean {
        val canGoBack = canGoBack()

        if (canGoBack) {
            webView?.goBack()
        }

        return canGoBack
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(callback: WebViewCallback, errorView: ErrorView? = null) {
        val view = WebView(context)
        webView = view
        addView(view)
        view.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Lets media start without a tap and blocks insecure http content inside https pages.
            settings.mediaPlaybackRequiresUserGesture = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Together with useWideViewPort, lays the page out at its viewport width and zooms out
            // to fit the screen.
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true

            val client = ContainerWebViewClient(this, callback)
            client.setListener(this@WebViewContainer)
            this@WebViewContainer.webViewClient = client

            scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
            overScrollMode = WebView.OVER_SCROLL_NEVER
            setWebViewClient(client)
            setWebChromeClient(object : WebChromeClient() {
                // Kept so that onHideCustomView can tell the WebView that the full-screen custom
                // view was dismissed.
                private var customViewCallback: CustomViewCallback? = null

                override fun onShowCustomView(view: View, customViewCallback: CustomViewCallback) {
                    this.customViewCallback = customViewCallback
                    callback.showCustomView(view)
                }

                override fun onShowCustomView(view: View, requestedOrientation: Int, customViewCallback: CustomViewCallback) {
                    // The requested orientation is ignored, so both overloads take the same path.
                    this.onShowCustomView(view, customViewCallback)
                }

                override fun onHideCustomView() {
                    callback.hideCustomView()
                    customViewCallback?.onCustomViewHidden()
                    customViewCallback = null
                }

                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    callback.onProgress(newProgress)
                }
            })

            // addView gave the WebView RelativeLayout's default params; they are widened to fill
            // the container and reassigned so that the change takes effect.
            layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
                view.layoutParams = this
            }
        }

        if (errorView != null) {
            // Added after the WebView, so it is drawn above it.
            addView(errorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            errorView.setRefreshListener {
                webView?.apply {
                    // Here url is the WebView's current URL, so a refresh reloads that page with
                    // the same headers.
                    loadUrlWithHeaders(url)
                }
            }
        }

        this.errorView = errorView
    }

    fun release() {
        webViewClient?.reset()
        webView?.apply {
            this@WebViewContainer.removeView(this)
            destroy()
        }
    }

    override fun onError(errorCode: Int, description: String?, failingUrl: String?) {
        // Lazily create an error view when none was supplied
        if (errorView == null) {
            ErrorView(context).apply {
                setRefreshListener {
                    webView?.apply {
                        loadUrlWithHeaders(url)
                    }
                }

                this@WebViewContainer.errorView = this
            }
            addView(errorView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        webView?.visible = false
        errorView?.showError(errorCode, description, failingUrl)
    }

    override fun onPageFinished(url: String) {
        errorView?.finishLoading(url)
        // finishLoading may hide the overlay first, and the WebView is made visible again in case
        // an earlier error hid it.
        webView?.visible = true
    }
}
