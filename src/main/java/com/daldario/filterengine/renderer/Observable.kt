package com.daldario.filterengine.renderer

/**
 * Calls each added listener when it changes.
 */
interface Observable {
    fun addListener(listener: () -> Unit)
}
