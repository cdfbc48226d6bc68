/*
 * Holds a Long and uploads it to the current program as an int uniform. bindLocation must run
 * before apply.
 */
package com.daldario.filterengine.gl

import android.opengl.GLES20

/**
 * An int uniform.
 */
class IntUniform(private val name: String, private var value: Long) : Uniform {
    private var location = -1

    override fun bindLocation(program: Int) {
        location = GLES20.glGetUniformLocation(program, name)
    }

    fun setValue(value: Long) {
        this.value = value
    }

    override fun apply() {
        // toInt keeps only the low 32 bits, so values outside the Int range wrap.
        GLES20.glUniform1i(location, value.toInt())
    }
}
