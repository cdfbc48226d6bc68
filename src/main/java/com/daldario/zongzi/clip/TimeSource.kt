package com.daldario.zongzi.clip

interface TimeSource {

    /**
     * Returns the start time; the unit is up to the implementation.
     */
    fun start(): Long
}
