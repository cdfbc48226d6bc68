/*
 * Splits the red, green and blue channels by sampling each at a slightly different refraction of
 * the texture coordinate, giving a chromatic shift that grows with the shift uniform. The filter
 * draws through BaseFilter with its own shader pair and is skipped until shift is dirty.
 */
package com.daldario.filterengine.effect

import com.daldario.filterengine.gl.FloatMapper
import com.daldario.filterengine.gl.FloatUniform
import com.daldario.filterengine.gl.ProgramManager

class RgbShiftFilter : BaseFilter(
    vertex, fragmentWithVertexCoord
) {
    /**
     * A setting of 0 to 100 maps to a strength of 0 to 1.
     */
    private val shiftParam = FloatUniform("shift", 0F, PercentConverter)
    val shift: FloatUniform
        get() = shiftParam

    init {
        ProgramManager.bindProgram(this, RgbShiftFilter::class)
    }

    override fun shouldSkip(): Boolean = !shiftParam.isDirty()

    companion object {
        // Red always uses index 0.999, and green and blue move toward it as strength drops. At
        // shift 50, strength 0.5 gives green 0.992 and blue 0.9845. At strength 0 all three are
        // 0.999 and the channels line up. Coordinates are moved to -1..1, refracted through a
        // plane facing -z, divided by z and mapped back to 0..1.
        private const val fragmentWithVertexCoord =
            """
uniform sampler2D source;
uniform lowp float shift;
varying highp vec4 textureCoordinate;

lowp vec4 getSampler(highp vec2 textureCoordinate){
    return texture2D(source, textureCoordinate.xy);
}

highp vec4 rgbShift(highp vec2 uv, highp float strength) {
    highp vec3 refractiveIndex = vec3(0.999, 0.985 + (1. - strength) * 0.014,
                                      0.97 + (1. - strength) * 0.029);
    highp vec2 normalizedTexCoord = vec2(2.0, 2.0) * uv - vec2(1.0, 1.0);
    highp vec3 texVec = vec3(normalizedTexCoord, 1.0);
    highp vec3 normalVec = vec3(0.0, 0.0, -1.0);
    highp vec3 redRefractionVec = refract(texVec, normalVec, refractiveIndex.r);
    highp vec3 greenRefractionVec = refract(texVec, normalVec, refractiveIndex.g);
    highp vec3 blueRefractionVec = refract(texVec, normalVec, refractiveIndex.b);
    highp vec2 redTexCoord =
        ((redRefractionVec / redRefractionVec.z).xy + vec2(1.0, 1.0)) /
        vec2(2.0, 2.0);
    highp vec2 greenTexCoord =
        ((greenRefractionVec / greenRefractionVec.z).xy + vec2(1.0, 1.0)) /
        vec2(2.0, 2.0);
    highp vec2 blueTexCoord =
        ((blueRefractionVec / blueRefractionVec.z).xy + vec2(1.0, 1.0)) /
        vec2(2.0, 2.0);

    return vec4(getSampler(redTexCoord).r,
                getSampler(greenTexCoord).g,
                getSampler(blueTexCoord).b, 1.0);
}

void main()
{
    highp vec4 srcColor = rgbShift(textureCoordinate.xy, shift);
    gl_FragColor = srcColor;
}
        """

        private const val vertex =
            """
attribute highp vec4 position;
attribute highp vec4 inputTextureCoordinate;

varying highp vec4 textureCoordinate;

void main() {
    gl_Position = position;

    textureCoordinate = inputTextureCoordinate;
}
        """

        private object PercentConverter : FloatMapper {
            override fun map(value: Float): Float = value / 100
        }
    }
}
