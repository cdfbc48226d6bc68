/*
 * Holds the flags, frame source and holders shared by builders, with protected getters for a
 * subclass's build(). The self type T lets each chained setter return the concrete builder;
 * enabled and autoStart start true and the rest start null.
 */
package com.daldario.filterengine.engine

import com.daldario.filterengine.renderer.FrameRenderer

@Suppress("UNCHECKED_CAST")
abstract class SettingsBuilderBase<T : SettingsBuilderBase<T>> {
    private var enabled = true
    private var autoStart = true
    private var source: FrameRenderer? = null
    private var adjustHolder: AdjustHolder? = null
    private var graphSettings: GraphSettings? = null

    protected fun getAdjustHolder(): AdjustHolder? {
        return adjustHolder
    }

    protected fun getGraphSettings(): GraphSettings? {
        return graphSettings
    }

    protected fun getSource(): FrameRenderer? {
        return source
    }

    protected fun isAutoStart(): Boolean {
        return autoStart
    }

    protected fun isEnabled(): Boolean {
        return enabled
    }

    fun setAutoStart(autoStart: Boolean): T {
        this.autoStart = autoStart
        // This unchecked cast holds when the subclass passes itself as T, as FilterEngine.Builder
        // does.
        return this as T
    }

    fun setEnabled(enabled: Boolean): T {
        this.enabled = enabled
        return this as T
    }

    fun setSource(source: FrameRenderer?): T {
        this.source = source
        return this as T
    }
}
