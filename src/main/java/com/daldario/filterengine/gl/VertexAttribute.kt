/*
 * Copies the per-vertex floats once into a direct buffer. For each draw, enableAttribute points
 * the bound attribute at that buffer and disableAttribute turns it off afterwards.
 */
package com.daldario.filterengine.gl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A float attribute over the four vertices of a quad; the component count is data.size / 4.
 */
class VertexAttribute(private val name: String, data: FloatArray) : LocationHolder {
    private var location = -1
    /**
     * For the four vertices of a quad, 8 floats give 2 components and 16 give 4.
     */
    private val size = data.size / 4
    /**
     * Allocates four bytes per float in native order, as GL reads it.
     */
    private val buffer: FloatBuffer = ByteBuffer.allocateDirect(data.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            put(data)
            // Rewinds after the put, so GL reads from the first float.
            position(0)
        }

    override fun bindLocation(program: Int) {
        location = GLES20.glGetAttribLocation(program, name)
    }

    fun enableAttribute() {
        // Skipped while unbound or when the program lacks the attribute, since both give -1.
        if (location < 0) return
        GLES20.glEnableVertexAttribArray(location)
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, buffer)
    }

    fun disableAttribute() {
        if (location < 0) return
        GLES20.glDisableVertexAttribArray(location)
    }

    companion object {
        fun create(name: String, data: FloatArray) = VertexAttribute(name, data)
    }
}
