package com.daldario.zongzi.util

import android.net.Uri
import android.webkit.WebView
import com.daldario.zongzi.device.RequestHeaders
import com.daldario.zongzi.manager.HostWhitelist

fun WebView.loadUrlWithHeaders(url: String) {
    // Headers are sent only to whitelisted hosts unless debug is set. Other hosts load the URL
    // without them.
    if (PackageInfoHolder.debug) {
        loadUrl(url, RequestHeaders.generateHeaders())
    } else {
        val uri = Uri.parse(url)
        if (HostWhitelist.isAllowedHost(uri.host)) {
            loadUrl(url, RequestHeaders.generateHeaders())
        } else {
            loadUrl(url)
        }
    }
}
