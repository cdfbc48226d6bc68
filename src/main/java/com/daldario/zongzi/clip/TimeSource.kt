package com.daldario.zongzi.clip

interface TimeSource {

    /**
     * Returns the current time; the unit is up to the implementation.
     */
    fun now(): Long
}
