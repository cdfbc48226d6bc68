/*
 * Source of Texture frames picked by index, with lifecycle hooks.
 */
package com.daldario.filterengine.texture

interface TextureInput {
    fun release()
    fun generateMipmaps()
    fun prepare() {}

    operator fun get(index: Int): Texture
    fun getHeight(): Int
    fun getWidth(): Int
}
