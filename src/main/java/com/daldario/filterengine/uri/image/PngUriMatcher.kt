/*
 * Turns a URI into image filter configuration only when the lowercased text after its last dot is
 * png, otherwise null.
 */
package com.daldario.filterengine.uri.image

import android.net.Uri
import com.daldario.filterengine.api.ConfigParser
import com.daldario.filterengine.api.FilterConfig

object PngUriMatcher : ConfigParser {
    override fun parseConfig(uri: Uri?): FilterConfig? {
        val extension = uri?.toString()?.lowercase()?.substringAfterLast(".")

        return if (extension == "png") UriImageData(uri!!) else null
    }
}
