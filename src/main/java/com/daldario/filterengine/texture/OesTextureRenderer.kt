/*
 * Copies each frame of a SurfaceTexture into a FrameBufferPool by drawing a full-screen quad that
 * samples the external OES texture. Construction generates that texture and registers the shader
 * with ProgramManager, so it needs a current GL context. render latches the newest frame, sizes
 * the pool from width, height, rotation and the optional scale, then clears, draws and swaps. It
 * returns the pool, whose get(0) is the frame just drawn. The crop matrix is cached and is rebuilt
 * only after setSize or setScale.
 */
package com.daldario.filterengine.texture

import android.graphics.Color
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.daldario.filterengine.gl.MatrixUniform
import com.daldario.filterengine.gl.ProgramManager
import com.daldario.filterengine.gl.ShaderSource
import com.daldario.filterengine.gl.TextureUniform
import com.daldario.filterengine.gl.VertexAttribute
import com.daldario.filterengine.gl2.GlFormat
import com.daldario.filterengine.gl2.MatrixOps
import com.daldario.filterengine.gl2.MatrixPresets
import com.daldario.filterengine.gl2.RotationUtils
import com.daldario.filterengine.gl2.ScreenClear
import kotlin.math.max
import kotlin.math.min

class OesTextureRenderer(private var width: Int, private var height: Int) : ShaderSource {

    var rotation = 0
        private set
    /**
     * Requested output width-to-height ratio, or null to keep the full frame.
     */
    private var scale: Float? = null

    /**
     * Texture coordinates come from the quad position passed through sourceTransform (crop) and
     * then inputTransform (the SurfaceTexture matrix plus rotation).
     */
    private val vertexShaderSource: String = """
attribute vec4 position;

varying vec2 textureCoordinate;

uniform highp mat4 sourceTransform;
uniform highp mat4 inputTransform;

void main() {
    gl_Position = position;
    textureCoordinate = (inputTransform * (sourceTransform*position)).xy;
}"""

    private val fragmentShaderSource: String = """
#extension GL_OES_EGL_image_external : require
varying highp vec2 textureCoordinate;

uniform samplerExternalOES sourceOes;

void main() {
    gl_FragColor = texture2D(sourceOes, textureCoordinate);
}"""

    private val quad = VertexAttribute.create("position", GlFormat.fullScreenQuad())
    private val oesSampler = TextureUniform("sourceOes")
    private val inputTransformUniform = MatrixUniform("inputTransform")
    private val sourceTransformUniform = MatrixUniform("sourceTransform")

    private val transformMatrix = MatrixPresets.newOrthographic()
    private var matrixDirty = true

    /**
     * Its width and height report outputHeight and outputWidth, matching the pool size render uses
     * when no scale is set.
     */
    private val oesInput = object : Texture {
        override val textureId: Int

        init {
            val textureIds = IntArray(1)
            GLES20.glGenTextures(1, textureIds, 0)
            textureId = textureIds[0]
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        }

        override fun bindToUnit(unit: Int) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        }

        override fun getWidth(): Int {
            return outputHeight
        }

        override fun getHeight(): Int {
            return outputWidth
        }

        // Created on first access and tied to the texture generated in init above.
        val surfaceTexture: SurfaceTexture by lazy { SurfaceTexture(textureId) }

        override fun getTransformMatrix(): FloatArray {
            // Overwrites the array on every call with the matrix for the frame latched by the last
            // updateTexImage, then rotates it about (0.5, 0.5) when rotation is non-zero.
            surfaceTexture.getTransformMatrix(matrix)
            if (this@OesTextureRenderer.rotation != 0) {
                MatrixOps.translateMatrix(
                    matrix,
                    0.5f,
                    0.5f,
                    0f
                )
                MatrixOps.rotateMatrix(
                    matrix,
                    this@OesTextureRenderer.rotation.toFloat(),
                    0f,
                    0f,
                    1f
                )
                MatrixOps.translateMatrix(
                    matrix,
                    -0.5f,
                    -0.5f,
                    0f
                )
            }

            return matrix
        }

        private val matrix = FloatArray(16)
    }

    private var frameBufferPool: FrameBufferPool? = null

    val surfaceTexture get() = oesInput.surfaceTexture

    init {
        ProgramManager.bindProgram(this, OesTextureRenderer::class)
    }

    /**
     * outputWidth is height when isUpright holds and width otherwise, and render crosses them
     * again: an upright 1280×720 gives a 1280×720 target and a non-upright one 720×1280.
     */
    private val outputWidth: Int
        get() {
            return if (RotationUtils.isUpright(this.rotation)) {
                height
            } else {
                width
            }
        }
    private val outputHeight: Int
        get() {
            return if (RotationUtils.isUpright(this.rotation)) {
                width
            } else {
                height
            }
        }

    override val vertexSource: String
        get() = this.vertexShaderSource
    override val fragmentSource: String
        get() = this.fragmentShaderSource

    fun release() {
        ProgramManager.deleteProgram(this)
        surfaceTexture.release()
        GLES20.glDeleteTextures(1, intArrayOf(oesInput.textureId), 0)
        frameBufferPool?.release()
    }

    fun setSize(width: Int, height: Int) {
        matrixDirty = true
        this.width = width
        this.height = height
    }

    fun setScale(scale: Float?) {
        matrixDirty = true
        this.scale = scale
    }

    fun render(id: String, windowSize: Int): TextureInput {
        // The pool is rebuilt only when windowSize changes, so earlier frames survive calls that
        // use the same window.
        if (frameBufferPool == null || frameBufferPool!!.windowSize != windowSize) {
            frameBufferPool?.release()
            frameBufferPool = FrameBufferPool(windowSize, false)
        }
        // Latches the newest producer frame into the OES texture; this must happen before the
        // input matrix is read below, on the thread whose GL context owns the texture.
        surfaceTexture.updateTexImage()

        val scale = scale
        // Example with width 1280, height 720, upright: scale 1 gives targetWidth min(1280, 720) =
        // 720 and targetHeight min(720, 1280) = 720, while scale 0.5 gives 360×720. The min calls
        // keep each side within the uncropped frame.
        val targetWidth = if (scale != null) {
            min(outputHeight, (outputWidth * scale).toInt())
        } else {
            outputHeight
        }

        val targetHeight = if (scale != null) {
            min(outputWidth, (outputHeight / scale).toInt())
        } else {
            outputWidth
        }

        frameBufferPool?.ensureSize(targetWidth, targetHeight)
        frameBufferPool?.bind()

        ScreenClear.clearToColorRaw(Color.GRAY)
        ProgramManager.useProgram(this)
        oesSampler.bindTexture(1, oesInput)
        inputTransformUniform.setMatrix(oesInput.getTransformMatrix())
        if (matrixDirty) {
            // Translate and scale by 0.5 on x and y, then with a scale set add a crop scale.
            // Continuing the 720×720 example: wr = 720/1280 = 0.5625, hr = 1, cropRatio = 1, so w1
            // = 0.5625 and h1 = 1, narrowing only the sampled x range.
            MatrixOps.fillOrthographic(transformMatrix)
            MatrixOps.translateMatrix(
                transformMatrix,
                0.5f,
                0.5f,
                0f
            )
            MatrixOps.scaleMatrix(transformMatrix, 0.5f, 0.5f, 1f)
            if (scale != null) {
                val wr = targetWidth.toFloat() / outputHeight.toFloat()
                val hr = targetHeight.toFloat() / outputWidth.toFloat()
                val cropRatio = max(wr, hr)
                val currentHeight = outputHeight.toFloat() * cropRatio
                val currentWidth = outputWidth.toFloat() * cropRatio

                val w1 = targetWidth.toFloat() / currentHeight
                val h1 = targetHeight.toFloat() / currentWidth
                MatrixOps.scaleMatrix(transformMatrix, w1, h1, 1f)
            }
            matrixDirty = false
        }
        sourceTransformUniform.setMatrix(transformMatrix)
        quad.enableAttribute()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Swap before returning so the pool's get(0) finds the slot just drawn.
        frameBufferPool?.swap()

        quad.disableAttribute()
        return frameBufferPool!!
    }
}
