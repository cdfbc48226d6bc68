/*
 * Holds a flag and uploads it to the current program as an int uniform. bindLocation must run
 * before apply.
 */
package com.daldario.filterengine.gl

import android.opengl.GLES20

/**
 * A bool uniform, uploaded as 1 or 0.
 */
class BooleanUniform(private val name: String, var enabled: Boolean) : Uniform {
    /**
     * Stays -1 until bound, and GL ignores uploads to -1.
     */
    private var location = -1

    override fun bindLocation(program: Int) {
        location = GLES20.glGetUniformLocation(program, name)
    }

    override fun apply() {
        GLES20.glUniform1i(location, if (enabled) 1 else 0)
    }
}
