package com.daldario.filterengine.render.graph

import com.daldario.filterengine.api.FilterConfig

/**
 * A Renderer that also takes a FilterConfig with a float timestamp and can be cleared.
 */
interface GradientRenderer : Renderer {

    fun setConfig(config: FilterConfig?, timestamp: Float)

    fun clear()
}
