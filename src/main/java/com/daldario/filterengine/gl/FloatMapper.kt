package com.daldario.filterengine.gl

/**
 * Maps a raw setting value to the value the shader receives.
 */
fun interface FloatMapper {
    fun map(value: Float): Float
}
