package com.daldario.filterengine.gl

import android.opengl.GLES20

/**
 * A mat4 uniform: setMatrix uploads at once; storeMatrix keeps a copy that applyStoredMatrix
 * uploads later.
 */
class MatrixUniform(private val name: String) : LocationHolder {
    private var location = -1
    private var stored: FloatArray? = null

    override fun bindLocation(program: Int) {
        location = GLES20.glGetUniformLocation(program, name)
    }

    fun setMatrix(matrix: FloatArray) {
        GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0)
    }

    fun storeMatrix(matrix: FloatArray) {
        stored = matrix.copyOf(16)
    }

    fun applyStoredMatrix() {
        stored?.let { setMatrix(it) }
    }
}
