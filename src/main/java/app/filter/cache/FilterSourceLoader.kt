/*
 * Connects the engine's pipeline to FilterSource. parseConfig builds configs from URIs, and
 * createFilter turns those configs into loaded render graphs.
 */
package app.filter.cache

import android.net.Uri
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.api.FilterController
import com.daldario.filterengine.pipeline.FilterPipeline

class FilterSourceLoader : FilterPipeline {

    override fun createFilter(gd: FilterConfig, controller: FilterController?, useAlternateLoader: Boolean): FilterController? {
        // Configs of any other type are not handled here and produce no controller.
        if (gd !is FilterSource) {
            return null
        }
        // The previous controller is reset before the new graph loads. load runs before returning,
        // so callers receive a ready graph.
        controller?.let { controller.reset() }
        val loader = FilterCacheLoader(
            gd.entity,
            gd.raw.path,
            gd.wrapper,
            useAlternateLoader
        )
        loader.load()
        return loader

    }

    override fun parseConfig(uri: Uri?): FilterConfig? {
        return FilterSource.create(uri)
    }
}
