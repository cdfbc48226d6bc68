/*
 * Blends a sharp image and a blurred image around a circle. Pixels near the chosen center keep the
 * sharp input, and those farther out fade into the blurred one. drawFrame binds the blurred source
 * at unit 0 and the sharp image at unit 3. It feeds in the source size so distances are measured
 * in pixels, then draws one full quad into the target. The filter is skipped until the radius
 * uniform is dirty.
 */
package com.daldario.filterengine.effect

import android.opengl.GLES20
import com.daldario.filterengine.gl.FloatMapper
import com.daldario.filterengine.gl.FloatUniform
import com.daldario.filterengine.gl.ProgramManager
import com.daldario.filterengine.gl.TextureUniform
import com.daldario.filterengine.gl2.ScreenClear
import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.Texture

class RadialBlurFilter : BaseFilter(
    vertexShader, fragmentShader
) {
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
            0.5F, 0.0F, 0.5F, 1.0F
        )

        ProgramManager.useProgram(this)

        // input1 is the sharp image and input0 the blurred one; width and height come from input0
        // and are set before the loop that applies all uniforms.
        sharpImageInput.bindTexture(3, input1)
        widthParam.setValue(input0.getWidth().toFloat())
        heightParam.setValue(input0.getHeight().toFloat())

        for (uniform in uniforms) {
            uniform.apply()
        }

        sourceSampler.bindTexture(0, input0)
        transformUniform.setMatrix(input0.getTransformMatrix())

        positionBuffer.enableAttribute()
        textureCoordinateBuffer.enableAttribute()

        // Four vertices as a triangle strip form two triangles covering the whole target.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        output.swap()

        positionBuffer.disableAttribute()
        textureCoordinateBuffer.disableAttribute()

        return true
    }

    private val sharpImageInput = TextureUniform("inputImageTexture2")
    private val radiusParam = FloatUniform("radius", 0F, RadiusConverter)
    private val centerXParam = FloatUniform("centerX", 0F, CenterXConverter)
    /**
     * The vertical center is inverted: a setting of 25 maps to 0.75 in texture space.
     */
    private val centerYParam = FloatUniform("centerY", 0F, InvertedPercentConverter)
    private val widthParam = FloatUniform.create("width", 0F)
    private val heightParam = FloatUniform.create("height", 0F)

    init {
        ProgramManager.bindProgram(this, RadialBlurFilter::class)
    }

    val centerX: FloatUniform
        get() = centerXParam
    val centerY: FloatUniform
        get() = centerYParam

    val radius: FloatUniform
        get() = radiusParam

    /**
     * Only radius is checked, so changing centerX or centerY alone still leaves the filter
     * skipped.
     */
    override fun shouldSkip(): Boolean = !radiusParam.isDirty()

    companion object {
        private const val vertexShader =
            """
attribute vec4 position;
attribute vec4 inputTextureCoordinate;
attribute vec4 inputTextureCoordinate2;

varying vec2 textureCoordinate;

void main() {
    gl_Position = position;
    textureCoordinate = inputTextureCoordinate.xy;
}
"""

        // The blend ramps with smoothstep from 30% of the pixel radius to the full radius. With
        // radius 50 (0.5 after mapping) and width 1000, absoluteRadius is 500, so pixels within
        // 150 px of the center are fully sharp and those beyond 500 px fully blurred. Both dx and
        // dy are scaled to pixels and compared against a radius scaled by width, so the clear zone
        // is a circle in pixels.
        private const val fragmentShader =
            """
varying highp vec2 textureCoordinate;

uniform sampler2D source;
uniform sampler2D inputImageTexture2;

uniform highp float centerX;
uniform highp float centerY;
uniform highp float radius;
uniform highp float width;
uniform highp float height;

void main()
{
    highp vec4 sharpImageColor = texture2D(inputImageTexture2, textureCoordinate);
    highp vec4 blurredImageColor = texture2D(source, textureCoordinate);

    highp float blurIntensity = 0.0;
    highp float dx = (textureCoordinate.x - centerX) * width;
    highp float dy = (textureCoordinate.y -centerY) * height;
    highp float distance = sqrt(dx*dx + dy*dy);
    lowp float absoluteRadius =  radius * width;

//    if (distance <= (radius * width * 0.3)) {
//        blurIntensity = 0.0;
//        gl_FragColor = sharpImageColor;
//    } else if (distance <= (radius * width)) {
//        blurIntensity = smoothstep(1.0, 0.0, (radius * width - distance) / (radius * width * 0.7));
//        gl_FragColor = vec4(1.,0.,0.,0.);
//    } else {
//        blurIntensity = 1.0;
//        gl_FragColor = blurredImageColor;
//    }

    blurIntensity = smoothstep(absoluteRadius * 0.3, absoluteRadius, distance);
    gl_FragColor = mix(sharpImageColor, blurredImageColor, blurIntensity);
}
"""

        private object RadiusConverter : FloatMapper {
            override fun map(value: Float): Float = value / 100
        }

        private object InvertedPercentConverter : FloatMapper {
            override fun map(value: Float): Float = 1 - (value / 100)
        }

        private object CenterXConverter : FloatMapper {
            override fun map(value: Float): Float = value / 100
        }
    }
}
