/*
 * Overlays a watermark texture on a source image in a single pass, blending by the watermark's
 * alpha. drawFrame binds the source at unit 0 and the watermark at unit 1 with its own transform
 * matrix. It then applies the uniforms and draws one quad into the target. shouldSkip is always
 * false, so every call draws and returns true.
 */
package com.daldario.filterengine.effect

import android.opengl.GLES20
import com.daldario.filterengine.gl.MatrixUniform
import com.daldario.filterengine.gl.ProgramManager
import com.daldario.filterengine.gl.TextureUniform
import com.daldario.filterengine.gl2.ScreenClear
import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.Texture

class WatermarkFilter : BaseFilter(
    vertex, watermarkFragment
) {
    override fun shouldSkip(): Boolean = false

    private val watermarkTexture = TextureUniform("watermark")
    private val watermarkTransform = MatrixUniform("watermarkTransform")

    init {
        ProgramManager.bindProgram(this, WatermarkFilter::class)
    }

    fun drawFrame(
        output: RenderTarget,
        input0: Texture,
        input1: Texture
    ): Boolean {
        if (shouldSkip()) {
            return false
        }

        output.bind()

        // Clear buffer
        ScreenClear.clearIfEnabled(
            0.5F, 0.5F, 0.0F, 1.0F
        )

        ProgramManager.useProgram(this)

        watermarkTexture.bindTexture(1, input1)
        // The watermark's own matrix maps each fragment's coordinate into watermark texture space,
        // so the watermark is sampled independently of the source transform.
        watermarkTransform.setMatrix(input1.getTransformMatrix())

        for (uniform in uniforms) {
            uniform.apply()
        }

        sourceSampler.bindTexture(0, input0)
        transformUniform.setMatrix(input0.getTransformMatrix())

        positionBuffer.enableAttribute()
        textureCoordinateBuffer.enableAttribute()

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        output.swap()

        positionBuffer.disableAttribute()
        textureCoordinateBuffer.disableAttribute()

        return true
    }

    companion object {
        private const val vertex =
            """
attribute vec4 position;
attribute vec4 inputTextureCoordinate;

varying vec4 textureCoordinate;

void main() {
    gl_Position = position;
    textureCoordinate = inputTextureCoordinate;
}
"""
        /**
         * Alpha picks the mix: 1 shows only the watermark, 0 only the source, and 0.5 half of
         * each. The coordinate stays a vec4 so the 4x4 watermarkTransform can multiply it
         * directly.
         */
        private const val watermarkFragment =
            """
varying highp vec4 textureCoordinate;

uniform sampler2D source;
uniform sampler2D watermark;
uniform highp mat4 watermarkTransform;

lowp vec4 getWatermark(highp vec4 textureCoordinate)
{
    highp vec2 pos = (watermarkTransform * textureCoordinate).xy;
    return texture2D(watermark, pos);
}

void main()
{
    highp vec4 watermarkColor = getWatermark(textureCoordinate);
    highp vec4 sourceColor = texture2D(source, textureCoordinate.xy);

    gl_FragColor = mix(sourceColor, watermarkColor,watermarkColor.a);
}
"""
    }
}
