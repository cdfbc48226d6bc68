/*
 * Render target for the default framebuffer: bind sets a viewport of the given size and binds
 * GL_NONE, which is 0, to GL_FRAMEBUFFER, and swap has no ring to advance.
 */
package com.daldario.filterengine.texture

import android.opengl.GLES20

class ScreenFrameBuffer(private val width: Int, private val height: Int) :
    RenderTarget {

    companion object {
        fun setViewport(width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_NONE)
        }
    }

    override fun bind() {
        setViewport(width, height)
    }

    override fun swap() {
    }

    override fun getWidth(): Int {
        return width
    }

    override fun getHeight(): Int {
        return height
    }
}
