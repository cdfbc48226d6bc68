/*
 * Exposes a decoded video file as an external OES GL texture. Construction makes a texture name,
 * sets linear filtering and repeat wrapping, wraps the texture in a SurfaceTexture and opens a
 * VideoDecoder that renders into that surface. Each frame, generateMipmaps releases the next
 * decoded frame to the surface, then bindToUnit latches it with updateTexImage and binds it.
 * getTransformMatrix supplies the SurfaceTexture's sampling matrix. All calls need the GL context
 * that created the texture to be current.
 */
package com.daldario.filterengine.texture

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.view.Surface
import com.daldario.filterengine.gl2.PathResolver

class DecodedVideoTexture(
  path: String,
  mipmap: Boolean
) : TextureInput, Texture {
  companion object TextureFactory {
    fun create(baseFolder: String, path: String, mipmap: Boolean): DecodedVideoTexture {
      val fullPath = PathResolver.resolvePath(baseFolder, path)
      return DecodedVideoTexture(fullPath, mipmap)
    }
  }

  private val textureHandle = IntArray(1).apply { GLES20.glGenTextures(1, this, 0) }[0]

  /**
   * Property initializers and init blocks run in declaration order, so textureHandle, which
   * textureId returns, is already set here.
   */
  init {
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)

    // External textures take only NEAREST or LINEAR filters and have no mipmaps.
    val filter = GLES20.GL_LINEAR

    GLES20.glTexParameteri(
      GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
      GLES20.GL_TEXTURE_MAG_FILTER,
      filter
    )
    GLES20.glTexParameteri(
      GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
      GLES20.GL_TEXTURE_MIN_FILTER,
      filter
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
  }

  private val surfaceTexture = SurfaceTexture(textureId)
  private val matrixBuffer = FloatArray(16)
  /**
   * Null when the file can't be opened or has no video track. Every later call then does nothing,
   * and the size reads as 1x1.
   */
  private var decoder: VideoDecoder? = VideoDecoder.open(path, Surface(surfaceTexture))

  override fun release() {
    decoder?.stop()
    surfaceTexture.release()
  }

  override fun generateMipmaps() {
    // Blocks until the decode thread has an output frame ready. The external texture has no
    // mipmaps to build, whatever mipmap asks.
    decoder?.renderFrames()
  }

  override fun getHeight(): Int =
    decoder?.height ?: 1

  override fun getWidth(): Int =
    decoder?.width ?: 1

  override val textureId: Int
    get() = textureHandle

  /**
   * Returns the same buffer each time, overwritten on every call.
   */
  override fun getTransformMatrix(): FloatArray {
      surfaceTexture.getTransformMatrix(matrixBuffer)
      return matrixBuffer
    }

  override fun bindToUnit(unit: Int) {
    // Latches the newest frame the decoder has released into the texture.
    surfaceTexture.updateTexImage()

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
  }

  /**
   * There is a single texture, so any index returns this one.
   */
  override fun get(index: Int): Texture {
    return this
  }
}
