/*
 * Applies gamma, contrast, saturation, fade and noise to a texture in one fragment-shader pass,
 * and each step works on the result of the one before. Five public FloatUniforms hold the
 * adjustable values. Each is paired with a mapper object that turns an input on a scale of
 * hundreds into the factor the shader uses. shouldSkip reports true only when none of the five is
 * dirty.
 */
package com.daldario.filterengine.effect

import com.daldario.filterengine.gl.FloatMapper
import com.daldario.filterengine.gl.FloatUniform
import com.daldario.filterengine.gl.ProgramManager

class FadeFilter : BaseFilter(VERTEX_SHADER, FRAGMENT_SHADER) {

    /**
     * Each mapper turns a raw 0 into the value that leaves its shader step unchanged: 1 for
     * contrast, saturation and gamma, and 0 for fade and noise.
     */
    val contrast = FloatUniform("contrast", 0.0f, ContrastMapper)
    val saturation = FloatUniform("saturation", 0.0f, SaturationMapper)
    val gamma = FloatUniform("gamma", 0.0f, GammaMapper)
    val fade = FloatUniform("fade", 0.0f, FadeMapper)
    val noise = FloatUniform("noise", 0.0f, NoiseMapper)

    init {
        ProgramManager.bindProgram(this, FadeFilter::class)
    }

    override fun shouldSkip(): Boolean {
        return !contrast.isDirty() && !saturation.isDirty() &&
                !gamma.isDirty() && !fade.isDirty() && !noise.isDirty()
    }

    object ContrastMapper : FloatMapper {
        override fun map(value: Float): Float {
            // Worked: 100 gives 1.5 and -100 gives 0.5. The shader scales each channel's distance
            // from 0.5 by this factor.
            return 1f + value * 0.5f / 100
        }
    }

    object SaturationMapper : FloatMapper {
        override fun map(value: Float): Float {
            // -100 gives 0, which the shader's mix turns into pure greyscale; 100 gives 2, which
            // pushes colours away from grey.
            return 1f + value / 100
        }
    }

    object GammaMapper : FloatMapper {
        override fun map(value: Float): Float {
            // 100 gives 0.2 and -100 gives 1.8. The shader raises each channel in [0, 1] to this
            // power, so results below 1 brighten.
            return 1f + value / 100 * -0.8f
        }
    }

    object FadeMapper : FloatMapper {
        override fun map(value: Float): Float {
            return value / 100
        }
    }

    object NoiseMapper : FloatMapper {
        override fun map(value: Float): Float {
            return value / 100
        }
    }

    companion object {
        private const val VERTEX_SHADER = """
attribute highp vec4 position;
attribute highp vec4 inputTextureCoordinate;

varying highp vec4 textureCoordinate;

void main() {
    gl_Position = position;

    textureCoordinate = inputTextureCoordinate;
}
"""
        /**
         * Gamma runs before contrast, so the contrast pivot at 0.5 applies to gamma-adjusted
         * values. At fade 1 the cubic curve maps channel 0 to about 0.247 and 255 to about 0.879,
         * which lifts blacks and dims whites. The noise term is a pseudo-random value in [-0.2,
         * 0.2) scaled by noise, so noise 0 adds nothing.
         */
        private const val FRAGMENT_SHADER = """
varying highp vec4 textureCoordinate;

uniform highp mat4 transform;
uniform sampler2D source;

lowp vec4 getSampler(highp vec4 textureCoordinate){
    return texture2D(source, (transform * textureCoordinate).xy);
}

uniform lowp float contrast;
uniform lowp float gamma;
uniform lowp float saturation;
uniform lowp float fade;
uniform lowp float lookupIntensity;
uniform lowp float noise;

// Values from "Graphics Shaders: Theory and Practice" by Bailey and Cunningham"
const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);

highp float rand(highp vec2 n) {
    return fract(sin(dot(n.xy, vec2(12.9898, 78.233))) * 43758.5453);
}

void main() {
    lowp vec4 textureColor = getSampler(textureCoordinate);
    lowp vec4 result = textureColor;

    // gamma
    result = vec4(pow(result.rgb, vec3(gamma)), result.a);

    // contrast
    result = vec4(((result.rgb - vec3(0.5)) * contrast + vec3(0.5)), result.a);

    // saturation
    lowp float luminance = dot(result.rgb, luminanceWeighting);
    lowp vec3 greyScaleColor = vec3(luminance);

    result = vec4(mix(greyScaleColor, result.rgb, saturation), result.a);

    // fade
    highp float inRed = result.r * 255.0;
    highp float inGreen = result.g * 255.0;
    highp float inBlue = result.b * 255.0;
    highp float outRed = 63.0 + inRed * (-0.176624 + inRed * (0.00777 + inRed * (-0.00001804)));
    highp float outGreen = 63.0 + inGreen * (-0.176624 + inGreen * (0.00777 + inGreen * (-0.00001804)));
    highp float outBlue = 63.0 + inBlue * (-0.176624 + inBlue * (0.00777 + inBlue * (-0.00001804)));
    lowp vec3 outColor = vec3(outRed / 255.0, outGreen / 255.0, outBlue / 255.0);

    result = mix(result, vec4(outColor, result.a), fade);

    // noise
    highp vec2 uv = textureCoordinate.xy * 0.5 + 0.5;
    result.rgb += vec3((rand(vec2(rand(uv.xy), uv.xy * noise)) * 0.2) * 2.0 - 0.2) * noise;

    gl_FragColor = result;
}
"""
    }
}
