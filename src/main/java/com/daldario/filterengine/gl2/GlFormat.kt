package com.daldario.filterengine.gl2

/**
 * Position data of the full-screen quad drawn as a 4-vertex triangle strip, in the order of the
 * texture coordinates (0,0), (1,0), (0,1), (1,1). Each access gives a new array.
 */
class GlFormat private constructor() {
    companion object {
        val VEC4: FloatArray
            get() = floatArrayOf(-1f, -1f, 0f, 1f, 1f, -1f, 0f, 1f, -1f, 1f, 0f, 1f, 1f, 1f, 0f, 1f)

        fun fullScreenQuad(): FloatArray = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    }
}
