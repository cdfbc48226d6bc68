package com.daldario.filterengine.layer

import com.daldario.filterengine.texture.FrameBufferPool
import com.daldario.filterengine.texture.TextureInput

interface Tunable {

    /**
     * Defaults to 0 unless an implementation overrides it.
     */
    val index: Int
        get() = 0

    /**
     * The factory is called with a path and an index.
     */
    fun bind(textureFactory: (path: String, index: Int) -> TextureInput): FrameBufferPool

    fun refresh()

    val isActive: Boolean
}
