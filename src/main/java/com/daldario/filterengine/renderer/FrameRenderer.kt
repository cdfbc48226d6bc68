package com.daldario.filterengine.renderer

import com.daldario.filterengine.texture.Texture

/**
 * Draws a finished frame to the screen or the encoder surface. init and destroy run on the GL
 * thread.
 */
interface FrameRenderer {
    fun init()
    fun destroy()
    fun draw(texture: Texture, outputWidth: Int, outputHeight: Int, width: Int, height: Int, rotation: Int)
}
