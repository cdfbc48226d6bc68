/*
 * Keeps a ring of windowSize offscreen framebuffers, each with its own RGBA texture, so a renderer
 * can draw the current frame while earlier frames stay readable. Call ensureSize before bind. bind
 * targets the slot at currentIndex and marks it drawn, swap moves on to the next slot, and
 * get(index) reads back from the newest drawn slot. Resizing deletes and recreates every slot,
 * which loses all earlier frames.
 */
package com.daldario.filterengine.texture

import android.opengl.GLES20
import com.daldario.filterengine.gl2.MatrixPresets

class FrameBufferPool(val windowSize: Int = 1, private val mipmapEnabled : Boolean = false) :
    TextureInput,
    RenderTarget {

    /**
     * Slot the next bind draws into; after swap, the slot just drawn sits at currentIndex − 1
     * modulo windowSize.
     */
    private var currentIndex = 0
    private val buffers = arrayOfNulls<PoolSlot>(windowSize)

    private var released = false

    private var width = 0
    private var height = 0

    override fun release() {
        if (released) return
        buffers.forEach { b ->
            b?.release()
        }
        released = true
    }

    /**
     * Returns false and does nothing when the size is unchanged and already non-zero. Otherwise it
     * deletes every slot and builds fresh ones that start as not drawn. Building a slot leaves its
     * framebuffer bound, so call bind before drawing.
     */
    fun ensureSize(newWidth: Int, newHeight: Int): Boolean {
        if (width != 0 && height != 0) {
            if (width == newWidth && height == newHeight) {
                return false
            }
        }
        width = newWidth
        height = newHeight

        buffers.forEach { b ->
            b?.release()
        }

        for (i in 0 until windowSize) {
            buffers[i] = PoolSlot(newWidth,newHeight)
        }
        return true
    }

    override fun bind() {
        // Throws until ensureSize has created the slots; the viewport matches the pool size
        // because each slot's texture has exactly that size.
        val slot = buffers[currentIndex]
            ?: throw IllegalStateException("Did not set size for frame buffers")
        GLES20.glViewport(0, 0, width, height)
        slot.bind()
    }

    override fun swap() {
        // Mipmaps come from the slot just drawn, before the index moves on; its texture is bound
        // on whatever unit is active.
        if(mipmapEnabled) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, buffers[currentIndex]!!.textureId)
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        }
        currentIndex++
        currentIndex %= windowSize
    }

    override fun generateMipmaps() {}

    override fun getHeight(): Int {
        return height
    }

    override fun getWidth(): Int {
        return width
    }

    // Walks back from the most recently drawn buffer to the first one that has been drawn to.
    override fun get(index: Int): Texture {
        var slot: PoolSlot? = null
        for (i in 0 until windowSize) {
            // Example with windowSize 3 after one bind and swap (currentIndex 1, only slot 0
            // drawn): get(0) hits slot 0 at once, and get(1) tries slots 2 and 1 before returning
            // slot 0.
            val originalIndex = currentIndex - i - 1 - index
            val idx = ((originalIndex + windowSize) % windowSize)
            slot = buffers[idx]
            if (slot != null && slot.available) {
                break
            }
        }
        // No drawn slot was found: fall back to the slot the next bind will use, which may hold no
        // frame yet.
        if (slot == null || !slot.available) {
            slot = buffers[currentIndex]
        }
        return slot ?: throw IllegalStateException("Can't find available frame buffer")
    }

    private inner class PoolSlot(private val width: Int, private val height: Int) :
        Texture {

        /**
         * Set by bind and never cleared; slots built by ensureSize start false, which is how get
         * skips them.
         */
        var available = false
            private set
        override var textureId = -1
        private var framebufferId = -1

        private val transformMatrix = MatrixPresets.newOrthographic()

        /**
         * Allocates empty RGBA storage at the slot's size with clamped edges and attaches it as
         * colour attachment 0; the texture and framebuffer stay bound afterwards.
         */
        init {
            val ids = IntArray(2)
            GLES20.glGenFramebuffers(1, ids, 0)
            GLES20.glGenTextures(1, ids, 1)
            framebufferId = ids[0]
            textureId = ids[1]

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                width,
                height,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                null
            )

            val filterType = if(mipmapEnabled) GLES20.GL_LINEAR_MIPMAP_LINEAR else GLES20.GL_LINEAR
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR
            )
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filterType)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE
            )

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
            GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                textureId,
                0
            )
        }

        fun bind() {
            available = true
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        }

        fun release() {
            GLES20.glDeleteFramebuffers(1, intArrayOf(framebufferId), 0)
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        }

        override fun bindToUnit(unit: Int) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        }

        override fun getTransformMatrix(): FloatArray {
            return transformMatrix
        }

        override fun getHeight(): Int {
            return height
        }

        override fun getWidth(): Int {
            return width
        }

    }
}
