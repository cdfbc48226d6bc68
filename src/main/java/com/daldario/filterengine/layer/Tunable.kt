package com.daldario.filterengine.layer

import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.TextureInput

interface Tunable {

    /**
     * Defaults to 0 unless an implementation overrides it.
     */
    val index: Int
        get() = 0

    /**
     * The factory may be called with a null path; each call also receives an index.
     */
    fun bind(textureFactory: (path: String?, index: Int) -> TextureInput): RenderTarget

    fun refresh()

    fun isActive(): Boolean
}
