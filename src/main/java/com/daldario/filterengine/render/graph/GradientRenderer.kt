package com.daldario.filterengine.render.graph

import com.daldario.filterengine.api.FilterConfig

/**
 * A Renderer that also takes a FilterConfig with a random seed and can be cleared.
 */
interface GradientRenderer : Renderer {

    fun setConfig(config: FilterConfig?, randomSeed: Float)

    fun clear()
}
