package com.daldario.filterengine.surface

/**
 * The surface engine.FilterEngine draws into: made current before work, seeked, destroyed last.
 */
interface RenderSurface {
    fun makeCurrent()
    fun seek(position: Long)
    fun destroy()
}
