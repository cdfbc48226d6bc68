/*
 * Builds or reuses a UriImageGraph for UriImageData configurations, and returns null for any other
 * configuration.
 */
package com.daldario.filterengine.uri.image

import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.api.FilterController
import com.daldario.filterengine.api.FilterCreator

object UriImageLoader : FilterCreator {
    override fun createFilter(gd: FilterConfig, current: FilterController?, reuse: Boolean): FilterController? {
        return when (gd) {
            is UriImageData -> {
                val filter: FilterController
                // An existing UriImageGraph is kept and given only the new URI, so its program and
                // texture survive. Any other current controller is reset before a fresh graph is
                // created.
                if (current is UriImageGraph) {
                    filter = current
                    current.loadUri(gd.getSourceUri())
                } else {
                    current?.reset()
                    filter = UriImageGraph.create()
                    filter.loadUri(gd.getSourceUri())
                }

                filter
            }
            else -> null
        }
    }
}
