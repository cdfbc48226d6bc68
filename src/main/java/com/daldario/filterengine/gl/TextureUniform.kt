package com.daldario.filterengine.gl

import android.opengl.GLES20
import com.daldario.filterengine.texture.Texture

/**
 * A sampler uniform: binds a texture to a unit and points the sampler at that unit.
 */
class TextureUniform(private val name: String) : LocationHolder {
    private var location = -1

    override fun bindLocation(program: Int) {
        location = GLES20.glGetUniformLocation(program, name)
    }

    fun bindTexture(unit: Int, texture: Texture?) {
        texture?.bindToUnit(unit)
        GLES20.glUniform1i(location, unit)
    }
}
