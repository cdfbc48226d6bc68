package com.daldario.filterengine.render.graph

/**
 * Adds no members, so the Renderer contract applies unchanged.
 */
interface SimpleRenderer : Renderer {
}
