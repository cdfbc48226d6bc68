/*
 * Uploads a Bitmap into a GL_TEXTURE_2D and serves it as one Texture for every index. Only upload
 * creates the texture, so until it first runs textureId stays −1 and bindToUnit and setWrap do
 * nothing. A source that fails the evenness check is padded through a scratch bitmap, and
 * baseTransform is rebuilt so sampling skips the padding. getTransformMatrix adds the rotation and
 * caches the result until the next upload.
 */
package com.daldario.filterengine.texture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.opengl.GLES20
import android.opengl.GLUtils
import com.daldario.filterengine.GlThread
import com.daldario.filterengine.gl2.MatrixOps
import com.daldario.filterengine.gl2.MatrixPresets
import com.daldario.filterengine.gl2.RotationUtils

class BitmapTexture(
    private val recycleOnRelease: Boolean,
    private val mipmapEnabled: Boolean
) : Texture,
    TextureInput {

    /**
     * Last source given to upload, not the padded copy; it drives getWidth, getHeight and the next
     * size comparison.
     */
    var bitmap: Bitmap? = null
        private set

    private var scratchBitmap: Bitmap? = null

    override var textureId: Int = -1

    private var rotation: Int = 0
    private val transformMatrix = FloatArray(16)
    private val baseTransform = MatrixPresets.newUpsideDown()
    private var matrixDirty = true

    /**
     * GL calls act on the calling thread's current context, so call this only where that context
     * is current; a null source changes nothing.
     */
    @GlThread
    fun upload(source: Bitmap?) {
        if (source == null) return
        val potBitmap = if (!isPowerOfTwo(source)) {
            // One pixel larger each way, e.g. 101×51 becomes 102×52, with the extra column and row
            // cleared to transparent.
            val scratchBitmap = createScratchBitmap(source.width + 1, source.height + 1)
            Canvas(scratchBitmap).apply {
                drawARGB(0, 0, 0, 0)
                drawBitmap(source, 0f, 0f, Paint())
            }
            scratchBitmap
        } else {
            source
        }

        // Filters and REPEAT wrapping are set only here, so later uploads keep what setWrap chose.
        if (bitmap == null) {
            val textureIds = IntArray(1)
            GLES20.glGenTextures(1, textureIds, 0)
            textureId = textureIds[0]
            val filterType = if (mipmapEnabled) {
                GLES20.GL_LINEAR_MIPMAP_LINEAR
            } else GLES20.GL_LINEAR
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                filterType
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_REPEAT
            )
            GLES20.glTexParameteri(
                GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_REPEAT
            )
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, potBitmap, 0)
        } else if (bitmap != null && bitmap!!.width == potBitmap.width && bitmap!!.height == potBitmap.height) {
            // Same size as the stored bitmap: overwrite the existing storage instead of
            // reallocating it.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, potBitmap)
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, potBitmap, 0)
        }

        // Each branch above leaves this texture bound, so the mipmap chain is rebuilt for it.
        if (mipmapEnabled) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        }

        // With recycleOnRelease, the bitmap from the previous upload is recycled here, unless it is
        // the new source again. The new source is kept until the next upload or release.
        if (recycleOnRelease && bitmap !== source) bitmap?.recycle()

        matrixDirty = true
        // Rebuilt on each upload: scale by the source-to-uploaded ratios, e.g. 101/102 and 51/52,
        // so the padding is not sampled, then translate by 1 and scale y by −1 to flip vertically.
        MatrixOps.fillOrthographic(baseTransform)
        MatrixOps.scaleMatrix(
            baseTransform,
            source.width.toFloat() / potBitmap.width.toFloat(),
            source.height.toFloat() / potBitmap.height.toFloat(),
            1f
        )
        MatrixOps.translateMatrix(baseTransform, 0f, 1f, 0f)
        MatrixOps.scaleMatrix(baseTransform, 1f, -1f, 1f)
        bitmap = source
    }

    /**
     * Reuses the cached bitmap when the size matches; otherwise recycles it and recurses once to
     * allocate a fresh ARGB_8888 one.
     */
    private fun createScratchBitmap(width: Int, height: Int): Bitmap {
        val scratch = scratchBitmap
        if (scratch != null) {
            if (scratch.width == width && scratch.height == height) return scratch
            scratch.recycle()
            scratchBitmap = null
            return createScratchBitmap(width, height)
        }

        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            scratchBitmap = it
        }
    }

    /**
     * Checks evenness only: true for 100×50, false for 101×50, and true for any bitmap whose width
     * is 1.
     */
    private fun isPowerOfTwo(candidate: Bitmap): Boolean {
        return candidate.width % 2 == 0 && candidate.height % 2 == 0 || candidate.width == 1
    }

    /**
     * Frees the GL texture and the scratch bitmap; the stored source is recycled only when
     * recycleOnRelease is set.
     */
    override fun release() {
        GLES20.glDeleteTextures(
            1,
            intArrayOf(textureId),
            0
        )
        if (recycleOnRelease) {
            bitmap?.recycle()
        }
        scratchBitmap?.recycle()
    }

    override fun bindToUnit(unit: Int) {
        if (textureId == -1) return
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
    }

    fun setWrap(wrapS: Int, wrapT: Int) {
        if (textureId == -1) return

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            wrapS
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            wrapT
        )
    }

    override fun generateMipmaps() {}

    override fun get(index: Int): BitmapTexture {
        return this
    }

    /**
     * Width and height swap when isUpright is false for rotation; 1 before any upload.
     */
    override fun getHeight(): Int {
        return if (RotationUtils.isUpright(rotation)) {
            bitmap?.height ?: 1
        } else {
            bitmap?.width ?: 1
        }
    }

    override fun getWidth(): Int {
        return if (RotationUtils.isUpright(rotation)) {
            bitmap?.width ?: 1
        } else {
            bitmap?.height ?: 1
        }
    }

    /**
     * baseTransform, then a rotation by rotation about z centred on (0.5, 0.5), cached until
     * upload sets matrixDirty; the same array is returned on each call, so callers must not modify
     * it.
     */
    override fun getTransformMatrix(): FloatArray {
        if (matrixDirty) {
            System.arraycopy(baseTransform, 0, transformMatrix, 0, 16)
            MatrixOps.translateMatrix(
                transformMatrix,
                0.5f,
                0.5f,
                0f
            )
            MatrixOps.rotateMatrix(transformMatrix, rotation.toFloat(), 0f, 0f, 1f)
            MatrixOps.translateMatrix(
                transformMatrix,
                -0.5f,
                -0.5f,
                0f
            )
            matrixDirty = false
        }
        return transformMatrix
    }
}
