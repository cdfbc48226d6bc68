package com.daldario.filterengine.uri.image

import android.net.Uri
import com.daldario.filterengine.api.FilterConfig

/**
 * Carries only the image uri. Every value getter returns null.
 */
class UriImageData(private val raw: Uri) : FilterConfig {

    override fun getSourceUri(): Uri = raw

    override fun getLevels(): FloatArray? = null
    override fun getStartValue(): Float? = null
    override fun getEndValue(): Float? = null
    override fun getPoints(): FloatArray? = null
    override fun getCurve(): FloatArray? = null
}
