/*
 * Turns a Uri into a ShaderImageSource by loading a config through ConfigLoader and keeping the
 * Uri with it; a null Uri or a failed load gives null.
 */
package com.daldario.filterengine.graph.render

import android.net.Uri
import com.daldario.filterengine.api.ConfigParser
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.config.ConfigLoader

object ShaderUriResolver : ConfigParser {

    override fun parseConfig(uri: Uri?): FilterConfig? {
        return uri?.let { source -> ConfigLoader.loadFromUri(source)?.let { ShaderImageSource(it, source) } }
    }
}
