/*
 * Builds a RenderGraph only when the config is a ShaderImageSource. Any other config returns null
 * and leaves the passed controller untouched. On a match the old controller is reset first, and
 * the new graph has load called on it before it is returned.
 */
package com.daldario.filterengine.graph.render

import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.api.FilterController
import com.daldario.filterengine.api.FilterCreator

object ShaderProcessor : FilterCreator {
    override fun createFilter(
        gd: FilterConfig,
        controller: FilterController?,
        useAlternateLoader: Boolean
    ): FilterController? {
        (gd as? ShaderImageSource)?.let { shaderData ->
            controller?.reset()
            return RenderGraph(shaderData.shaderEntity, useAlternateLoader)
                .also { it.load() }
        }

        return null
    }
}
