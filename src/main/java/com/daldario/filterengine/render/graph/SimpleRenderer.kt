package com.daldario.filterengine.render.graph

/**
 * Takes only the transform; the full setter set is Renderer's.
 */
interface SimpleRenderer {
    fun setTransform(mat: FloatArray)
}
