/*
 * One sampleable GL texture with its size and coordinate transform.
 */
package com.daldario.filterengine.texture

interface Texture {
    fun bindToUnit(unit: Int)
    val textureId: Int
    fun getTransformMatrix(): FloatArray
    fun getHeight(): Int
    fun getWidth(): Int
}
