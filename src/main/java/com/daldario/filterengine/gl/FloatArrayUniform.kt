/*
 * Keeps its own vector and uploads it as one uniform whose width comes from its length. setValue
 * changes single components between uploads.
 */
package com.daldario.filterengine.gl

import android.opengl.GLES20

/**
 * A vec2/vec3/vec4 uniform, sized by the initial values.
 */
class FloatArrayUniform(private val name: String, vararg initial: Float) : Uniform {
    private var location = -1
    /**
     * Copied so that later changes to the caller's array do not reach it. Its length stays fixed.
     */
    private val values = initial.copyOf()

    override fun bindLocation(program: Int) {
        location = GLES20.glGetUniformLocation(program, name)
    }

    fun setValue(index: Int, value: Float) {
        values[index] = value
    }

    override fun apply() {
        // Lengths 1 to 3 pick the matching call, and every other length uses glUniform4fv.
        when (values.size) {
            1 -> GLES20.glUniform1fv(location, 1, values, 0)
            2 -> GLES20.glUniform2fv(location, 1, values, 0)
            3 -> GLES20.glUniform3fv(location, 1, values, 0)
            else -> GLES20.glUniform4fv(location, 1, values, 0)
        }
    }
}
