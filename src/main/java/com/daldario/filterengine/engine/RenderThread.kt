package com.daldario.filterengine.engine

import android.os.Handler
import android.os.Looper

/**
 * Runs `task` and then a looper on its own thread. `handler` exists only after start() returns.
 */
open class RenderThread(private val task: (() -> Unit)? = null) : Thread() {
    private val lock = Object()
    private var ready = false
    lateinit var handler: Handler ; private set

    override fun run() {
        Looper.prepare()
        task?.invoke()
        handler = Handler()
        synchronized(lock) {
            ready = true
            lock.notify()
        }
        Looper.loop()
        synchronized(lock) {
            ready = false
        }
    }

    /**
     * Interrupts are swallowed and waiting continues. The loop also covers spurious wakeups.
     */
    override fun start() {
        super.start()
        // Blocks until run() has created the handler.
        synchronized(lock) {
            while (!ready) {
                try {
                    lock.wait()
                } catch (_: InterruptedException) {
                }
            }
        }

    }

    // Drops pending work, runs the block on this thread and then stops its looper.
    open fun post(block: () -> Unit) {
        handler.removeCallbacksAndMessages(null)
        handler.post {
            block()
            Looper.myLooper()!!.quit()
        }
    }
}
