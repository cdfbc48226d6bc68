/*
 * Holds engine-wide settings; values only change through init, since every setter is private.
 */
package com.daldario.filterengine

import android.app.Application

object EngineConfig {
    var debugEnabled = true
        private set

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var application: Application
        private set

    var mode = 0
        private set


    fun init(debug: Boolean, application: Application, mode: Int) {
        debugEnabled = debug
        EngineConfig.application = application
        this.mode = mode
    }
}
