/*
 * Builds ACTION_VIEW intents. webIntent packs a URL and display mode into a fixed in-app URI and
 * passes it to viewIntent, which pins the package when UriSchemeChecker accepts the URI.
 */
package com.daldario.zongzi.intent

import android.content.Intent
import android.net.Uri
import com.daldario.zongzi.web.UriSchemeChecker

object WebIntents {
    fun webIntent(url: String, displayMode: String): Intent {
        // appendQueryParameter encodes each value, so a URL containing & or ? still arrives as one
        // parameter.
        val webUri = Uri.parse("butter://bread/web").buildUpon()
                .appendQueryParameter("url", url)
                .appendQueryParameter("style", displayMode)
                .build()
        return viewIntent(webUri, null)
    }

    fun viewIntent(uri: Uri, type: String?): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, type)
            // Keep in-app links inside this application
            if (UriSchemeChecker.isButterUri(uri)) {
                `package` = "com.daldario.zongzi"
            }
        }
    }
}
