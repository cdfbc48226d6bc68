package com.daldario.filterengine.gl

/**
 * A uniform that holds a value and uploads it to the current program on apply.
 */
interface Uniform : LocationHolder {
    fun apply()
}
