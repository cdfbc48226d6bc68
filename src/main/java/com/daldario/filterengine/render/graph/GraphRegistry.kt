/*
 * Keeps an ordered list of FilterPipeline plugins and asks each in turn, taking the first non-null
 * answer. The two built-ins come first, so a plugin added by register is only consulted when both
 * return null. createFilter never returns null, because it falls back to BackgroundPinFilter.
 */
package com.daldario.filterengine.render.graph

import android.net.Uri
import com.daldario.filterengine.api.ConfigParser
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.api.FilterController
import com.daldario.filterengine.api.FilterCreator
import com.daldario.filterengine.graph.render.ShaderProcessor
import com.daldario.filterengine.graph.render.ShaderUriResolver
import com.daldario.filterengine.pipeline.FilterPipeline
import com.daldario.filterengine.uri.image.PngUriMatcher
import com.daldario.filterengine.uri.image.UriImageLoader

object GraphRegistry {

    private val plugins = mutableListOf<FilterPipeline>()

    init {
        plugins += DefaultGraphPluginA()
        plugins += DefaultGraphPluginB()
    }

    fun register(plugin: FilterPipeline) {
        plugins += plugin
    }

    fun resolveUri(uri: Uri?): FilterConfig? {
        if (uri == null) return null
        return plugins.firstNotNullOfOrNull { it.parseConfig(uri) }
    }

    fun createFilter(gd: FilterConfig, graph: FilterController?, reuse: Boolean): FilterController {
        return plugins.firstNotNullOfOrNull { it.createFilter(gd, graph, reuse) }
            ?: if (graph is BackgroundPinFilter) graph else {
                graph?.reset()
                BackgroundPinFilter.INSTANCE
            }
    }

    private class DefaultGraphPluginA : FilterPipeline, ConfigParser, FilterCreator {
        override fun createFilter(gd: FilterConfig, graph: FilterController?, reuse: Boolean): FilterController? {
            return ShaderProcessor.createFilter(gd, graph, reuse)
        }

        override fun parseConfig(uri: Uri?): FilterConfig? {
            return ShaderUriResolver.parseConfig(uri)
        }
    }

    private class DefaultGraphPluginB : FilterPipeline, ConfigParser, FilterCreator {
        override fun createFilter(gd: FilterConfig, graph: FilterController?, reuse: Boolean): FilterController? {
            return UriImageLoader.createFilter(gd, graph, reuse)
        }

        override fun parseConfig(uri: Uri?): FilterConfig? {
            return PngUriMatcher.parseConfig(uri)
        }
    }
}
