/*
 * Supplies empty page-loaded and URI handlers, so subclasses only implement the custom-view and
 * progress methods of WebViewCallback.
 */
package com.daldario.zongzi.web

import android.app.Activity
import android.net.Uri

abstract class DefaultWebCallback(activity: Activity): WebViewContainer.WebViewCallback {
    override fun onPageLoaded(url: String) {

    }

    override fun handleUri(uri: Uri) {

    }
}
