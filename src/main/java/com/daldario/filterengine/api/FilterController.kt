package com.daldario.filterengine.api

import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.TextureInput

/**
 * A stage that draws one frame: attachLookup gets its inputs through the lookup and draws into
 * finalOutput.
 */
interface FilterController : ParameterSink {
    fun attachLookup(lookup: ((String, Int) -> TextureInput?)?, finalOutput: RenderTarget)

    fun reset()

    fun setSize(width: Int, height: Int)
}
