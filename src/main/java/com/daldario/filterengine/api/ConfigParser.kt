package com.daldario.filterengine.api

import android.net.Uri

/**
 * Turns a filter uri into a FilterConfig, or null when the uri is not of this parser's kind.
 */
interface ConfigParser {
    fun parseConfig(uri: Uri?): FilterConfig?
}
