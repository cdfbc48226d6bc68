/*
 * Plays a video file, muted and looping, through MediaPlayer into a SurfaceTexture backed by an
 * external OES texture, and serves it as a single Texture for every index. Construction makes GL
 * calls and a blocking prepare, so it needs a current GL context and may stall. bindToUnit latches
 * the newest decoded frame each time, and getTransformMatrix reflects the frame latched last, so
 * read the matrix after binding.
 */
package com.daldario.filterengine.texture

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log
import android.view.Surface
import com.daldario.filterengine.gl2.PathResolver

class VideoTexture(path: String, mipmapEnabled: Boolean) : TextureInput, Texture {

    companion object {
        /**
         * Resolves path against baseFolder with PathResolver before opening it.
         */
        fun create(baseFolder: String, path: String, mipmap: Boolean): VideoTexture {
            val resolved = PathResolver.resolvePath(baseFolder, path)
            return VideoTexture(resolved, mipmap)
        }
    }

    override val textureId: Int

    private val surfaceTexture: SurfaceTexture
    private val transformMatrix = FloatArray(16)
    private var mediaPlayer: MediaPlayer? = null

    init {
        val textureIds = IntArray(1)
        GLES20.glGenTextures(1, textureIds, 0)
        textureId = textureIds[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        // External textures take only NEAREST or LINEAR filters and have no mipmaps.
        val filterType = GLES20.GL_LINEAR
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            filterType
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            filterType
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_REPEAT
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_REPEAT
        )

        surfaceTexture = SurfaceTexture(textureId)
        // prepare() blocks until the file is opened. Errors are logged and the player released and
        // dropped, while the SurfaceTexture is kept.
        try {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(path)
                setSurface(Surface(surfaceTexture))
                setVolume(0f, 0f)
                isLooping = true
            }
            mediaPlayer?.prepare()
            mediaPlayer?.start()
        } catch (e: Exception) {
            mediaPlayer?.release()
            mediaPlayer = null
            Log.e("RealTimeVideoInput", "open file error", e)
        }
    }

    /**
     * Stops and frees the player, when one was opened, then the SurfaceTexture.
     */
    override fun release() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        surfaceTexture.release()
    }

    /**
     * Nothing to do: an external texture has no mipmaps, whatever mipmapEnabled asks.
     */
    override fun generateMipmaps() {}

    /**
     * The player's video size, which MediaPlayer reports as 0 until it is known; 1 when opening
     * failed and the player was dropped.
     */
    override fun getHeight(): Int {
        return mediaPlayer?.videoHeight ?: 1
    }

    override fun getWidth(): Int {
        return mediaPlayer?.videoWidth ?: 1
    }

    /**
     * Fills the same array on each call, so callers share it.
     */
    override fun getTransformMatrix(): FloatArray {
        surfaceTexture.getTransformMatrix(transformMatrix)
        return transformMatrix
    }

    /**
     * updateTexImage runs on every bind, so binding twice in one frame may latch a newer frame for
     * the second use.
     */
    override fun bindToUnit(unit: Int) {
        surfaceTexture.updateTexImage()
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
    }

    /**
     * Any index returns this one live texture; no earlier frames are kept.
     */
    override fun get(index: Int): Texture {
        return this
    }
}
