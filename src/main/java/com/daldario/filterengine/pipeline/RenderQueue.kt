package com.daldario.filterengine.pipeline

import com.daldario.filterengine.GlThread
import com.daldario.filterengine.layer.Tunable
import com.daldario.filterengine.texture.FrameBufferPool
import com.daldario.filterengine.texture.TextureInput

/**
 * A plugin stage added to a FilterProcessor's chain (PreviewController). Its Tunable side is its own
 * members under the chain's names: index is the layer, bind runs the task, refresh resets, and it
 * is active (passed over) while empty.
 */
interface RenderQueue : Tunable {
    @GlThread
    fun release()

    fun isEmpty(): Boolean

    /**
     * The runner that takes work to the GL thread.
     */
    fun setCompletionCallback(threadCaller: (() -> Unit) -> Unit)

    fun setUpdateCallback(callback: (() -> Unit)?)

    @GlThread
    fun setTaskHandler(drivingInputGetter: (String, Int) -> TextureInput): FrameBufferPool

    @GlThread
    fun reset()

    fun getLayer(): Int

    override val index: Int
        get() = getLayer()

    override fun bind(textureFactory: (path: String, index: Int) -> TextureInput) = setTaskHandler(textureFactory)

    override fun refresh() = reset()

    override val isActive: Boolean
        get() = isEmpty()
}
