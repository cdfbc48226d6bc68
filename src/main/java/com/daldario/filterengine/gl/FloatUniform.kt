package com.daldario.filterengine.gl

import android.opengl.GLES20

/**
 * A float uniform holding the raw value; apply uploads it through the mapper. It is dirty while the
 * value differs from the initial one.
 */
class FloatUniform(private val name: String, private val initial: Float, private val mapper: FloatMapper) : Uniform {
    private var location = -1
    private var value = initial

    override fun bindLocation(program: Int) {
        location = GLES20.glGetUniformLocation(program, name)
    }

    fun setValue(value: Float) {
        this.value = value
    }

    fun isDirty(): Boolean = value != initial

    override fun apply() {
        GLES20.glUniform1f(location, mapper.map(value))
    }

    companion object {
        fun create(name: String, value: Float) = FloatUniform(name, value, FloatMapper { it })
    }
}
