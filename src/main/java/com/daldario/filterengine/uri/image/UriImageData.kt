/*
 * Wraps a source URI as filter configuration that exposes only that URI; every cursor and gesture
 * getter returns null.
 */
package com.daldario.filterengine.uri.image

import android.net.Uri
import com.daldario.filterengine.api.FilterConfig

class UriImageData(private val raw: Uri) : FilterConfig {

    override fun getSourceUri(): Uri = raw

    override fun getCursorPosition(): FloatArray? = null
    override fun getTotalGestureScale(): Float? = null
    override fun getCurrentGestureScale(): Float? = null
    override fun getCurrentGesturePosition(): FloatArray? = null
    override fun getTotalGesturePosition(): FloatArray? = null
}
