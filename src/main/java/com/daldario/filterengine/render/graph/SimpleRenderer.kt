package com.daldario.filterengine.render.graph

/**
 * Takes only the transform and the filter intensity; the full setter set is Renderer's.
 */
interface SimpleRenderer {
    fun setTransform(mat: FloatArray)
    fun setIntensity(value: Float)
}
