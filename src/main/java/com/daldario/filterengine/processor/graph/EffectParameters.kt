package com.daldario.filterengine.processor.graph

import com.daldario.filterengine.render.graph.Renderer

/**
 * The transform and background setters that FilterProcessor hands to its EffectRenderer.
 */
typealias EffectParameters = Renderer
