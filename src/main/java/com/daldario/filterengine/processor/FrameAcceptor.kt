/*
 * Declares one callback taking a render target and a texture and returning a Boolean.
 */
package com.daldario.filterengine.processor

import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.Texture

interface FrameAcceptor {
    fun accept(output: RenderTarget, result: Texture): Boolean
}
