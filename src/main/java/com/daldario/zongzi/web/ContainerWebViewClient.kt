/*
 * Intercepts WebView navigation and page events for WebViewContainer. Http and https links go to
 * the WebViewCallback and are reloaded with loadUrlWithHeaders, while other schemes stay with the
 * WebView. Failures reach the PageListener, and the failing URL is kept so that the finish event
 * that follows it is not reported as a successful load.
 */
package com.daldario.zongzi.web

import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

import com.daldario.zongzi.util.loadUrlWithHeaders
import timber.log.Timber

class ContainerWebViewClient(webView: WebView, private val callback: WebViewContainer.WebViewCallback) : WebViewClient() {
    // URL of the last page that failed to load; its finish event is ignored
    private var failedUrl: String? = null
    private var listener: PageListener? = null

    interface PageListener {
        fun onPageFinished(url: String)
        fun onError(errorCode: Int, description: String?, failingUrl: String?)
    }

    fun setListener(listener: PageListener?) {
        this.listener = listener
    }

    override fun shouldOverrideUrlLoading(view: WebView?, uri: String?): Boolean {
        if (view == null || uri == null)
            return false

        val parsedUri = Uri.parse(uri)
        if (UriSchemeChecker.isHttpUri(parsedUri) || UriSchemeChecker.isHttpsUri(parsedUri)) {
            callback.handleUri(parsedUri)
            // Returning true stops the WebView from also loading the original request, so the page
            // loads only once, with the extra headers.
            view.loadUrlWithHeaders(uri)
            return true
        } else {
            Timber.d("handling unknown uri: $uri")
            return false
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        super.onReceivedSslError(view, handler, error)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (view == null || url == null)
            return

        // After an error, WebView still reports the failed page as finished, and passing that on
        // would hide the error view, so the event is swallowed once and the field is cleared.
        if (url == failedUrl) {
            failedUrl = null
        } else {
            listener?.onPageFinished(url)
            callback.onPageLoaded(url)
        }
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        failedUrl = failingUrl
        listener?.onError(errorCode, description, failingUrl)
    }

    fun reset() {

    }
}
