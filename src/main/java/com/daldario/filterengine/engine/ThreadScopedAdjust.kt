/*
 * Posts blocks to the render thread, clearing that thread's cached EglCore first, so getState
 * inside a block lazily builds a new one through initialValue.
 */
package com.daldario.filterengine.engine

import com.daldario.filterengine.egl.EglCore

class ThreadScopedAdjust : RenderThread() {
    companion object {
        private val threadState = object : ThreadLocal<EglCore>() {
            override fun initialValue(): EglCore {
                return EglCore()
            }
        }

        fun getState(): EglCore? = threadState.get()
    }

    // Drops the calling thread's cached EglCore before running the block.
    override fun post(block: () -> Unit) {
        super.post {
            threadState.remove()
            block()
        }
    }
}
