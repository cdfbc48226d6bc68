/*
 * Sharpens a texture and then adjusts white balance, highlights, shadows and a vignette in one
 * shader pass. The vertex shader works out the four neighbouring texel coordinates and the sharpen
 * weights. The fragment shader samples all five points and runs each adjustment in turn on the
 * previous result. Six public FloatUniforms take user values through mapper objects, and two
 * private uniforms carry the texel size that onPrepare derives from the input texture. shouldSkip
 * reports true only when none of the six public uniforms is dirty.
 */
package com.daldario.filterengine.effect

import com.daldario.filterengine.gl.FloatMapper
import com.daldario.filterengine.gl.FloatUniform
import com.daldario.filterengine.gl.ProgramManager
import com.daldario.filterengine.texture.Texture

class ToneSharpenFilter : BaseFilter(VERTEX_SHADER, FRAGMENT_SHADER) {
    val sharpness = FloatUniform("sharpness", 0.0f, SharpnessMapper)
    val temperature = FloatUniform("temperature", 0.0f, TemperatureMapper)
    val tint = FloatUniform("tint", 0.0f, TintMapper)
    val highlights = FloatUniform("highlights", 0.0f, HighlightsMapper)
    val shadows = FloatUniform("shadows", 0.0f, ShadowsMapper)
    val vignette = FloatUniform("vignette", 0.0f, VignetteMapper)

    /**
     * Starts at 1 and is replaced in onPrepare with the reciprocal of the input width, so the
     * vertex shader's widthStep moves exactly one texel.
     */
    private val imageWidthFactor = FloatUniform.create("imageWidthFactor", 1f)
    private val imageHeightFactor = FloatUniform.create("imageHeightFactor", 1f)

    init {
        ProgramManager.bindProgram(this, ToneSharpenFilter::class)
    }

    /**
     * Example: a 1000 by 500 input gives factors of 0.001 and 0.002. A zero dimension makes the
     * Float division yield Infinity.
     */
    override fun onPrepare(input: Texture) {
        imageWidthFactor.setValue(1f / input.getWidth())
        imageHeightFactor.setValue(1f / input.getHeight())
    }

    object SharpnessMapper : FloatMapper {
        override fun map(value: Float): Float {
            // 100 gives 0.5, which the vertex shader turns into a centre weight of 3 and edge
            // weights of 0.5. Because the centre weight minus the four edge weights is always 1,
            // flat areas keep their colour.
            return value / 100 * 0.5f
        }
    }

    object TemperatureMapper : FloatMapper {

        /**
         * Negative inputs use a range of 1000 and a factor of 0.0004, while other inputs use 2000
         * and 0.00006. Worked: 100 gives kelvin 7000 and a result of 0.12; -100 gives kelvin 4000
         * and -0.4; 0 gives 0. A negative result makes the shader's mix extrapolate away from the
         * warm-filtered colour.
         */
        override fun map(value: Float): Float {
            val range = if (value / 100.toFloat() < 0) 1000 else 2000
            val kelvin = value / 100.toFloat() * range + 5000
            val mix = (kelvin - 5000.0) * (
                if (kelvin < 5000) 0.0004
                else 0.00006
                )
            return mix.toFloat()
        }
    }

    object TintMapper : FloatMapper {
        override fun map(value: Float): Float {
            // 100 gives 0.5. The shader multiplies this by 0.05226, adds it to the third YIQ
            // component and clamps the sum to plus or minus 0.5226.
            return value / 2 / 100
        }
    }

    object HighlightsMapper : FloatMapper {
        override fun map(value: Float): Float {
            // 0 gives 1, which makes the highlight exponent 1/(2 - highlights) equal 1; 100 gives
            // 0 and -100 gives 2.
            return 1 - value / 100
        }
    }

    object ShadowsMapper : FloatMapper {
        override fun map(value: Float): Float {
            // 0 gives 0, which makes the shadow exponent 1/(shadows + 1) equal 1.
            return value / 100
        }
    }

    object VignetteMapper : FloatMapper {
        override fun map(value: Float): Float {
            // The shader applies the vignette only when this is above 0. 100 gives 1, so the
            // darkening ramps up between distances of 0.35 and 2 from the centre.
            return value / 100
        }
    }

    override fun shouldSkip(): Boolean {
        return !sharpness.isDirty() && !temperature.isDirty() &&
                !tint.isDirty() && !highlights.isDirty() &&
                !shadows.isDirty() && !vignette.isDirty()
    }

    companion object {
        /**
         * Neighbour offsets and sharpen weights are computed per vertex and interpolated, so the
         * fragment shader does no texel-size math. positionV carries the clip-space position, and
         * the vignette uses its length as the distance from the image centre.
         */
        private const val VERTEX_SHADER = """
attribute highp vec4 position;
attribute highp vec4 inputTextureCoordinate;

uniform highp float imageWidthFactor;
uniform highp float imageHeightFactor;
uniform lowp float sharpness;

varying highp vec2 positionV;
varying highp vec4 textureCoordinate;
varying highp vec4 leftTextureCoordinate;
varying highp vec4 rightTextureCoordinate;
varying highp vec4 topTextureCoordinate;
varying highp vec4 bottomTextureCoordinate;

varying highp float centerMultiplier;
varying highp float edgeMultiplier;

void main()
{
    gl_Position = position;

    textureCoordinate = inputTextureCoordinate;
    positionV = position.xy;

    mediump vec2 widthStep = vec2(imageWidthFactor, 0.0);
    mediump vec2 heightStep = vec2(0.0, imageHeightFactor);

    leftTextureCoordinate = inputTextureCoordinate - vec4(widthStep,0.,0.);
    rightTextureCoordinate = inputTextureCoordinate + vec4(widthStep,0.,0.);
    topTextureCoordinate = inputTextureCoordinate + vec4(heightStep,0.,0.);
    bottomTextureCoordinate = inputTextureCoordinate - vec4(heightStep,0.,0.);

    centerMultiplier = 1.0 + 4.0 * sharpness;
    edgeMultiplier = sharpness;
}
        """
        /**
         * Sharpening reads the raw neighbour samples, and every later step reads only result.
         * White balance shifts the third YIQ component by tint and converts back. It then blends
         * by temperature toward an overlay of the colour with warmFilter. The highlight and shadow
         * steps each rescale the colour by its new luminance over its old one, which keeps the
         * channel ratios. Alpha comes from the bottom neighbour sample.
         */
        private const val FRAGMENT_SHADER = """
precision highp float;

const lowp vec3 warmFilter = vec3(0.93, 0.54, 0.0);
uniform lowp vec2 vignetteCenter;
const lowp vec3 vignetteColor = vec3(0, 0, 0);
const lowp float vignetteStart = 0.35;

const mediump mat3 RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);
const mediump mat3 YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);
const mediump vec3 luminanceWeighting = vec3(0.3, 0.3, 0.3);

varying highp vec2 positionV;
varying highp vec4 textureCoordinate;
varying highp vec4 leftTextureCoordinate;
varying highp vec4 rightTextureCoordinate;
varying highp vec4 topTextureCoordinate;
varying highp vec4 bottomTextureCoordinate;

varying highp float centerMultiplier;
varying highp float edgeMultiplier;

uniform highp mat4 transform;
uniform highp sampler2D source;

lowp vec4 getSampler(vec4 textureCoordinate){
    return texture2D(source, (transform * textureCoordinate).xy);
}

uniform lowp float temperature;
uniform lowp float tint;

uniform lowp float shadows;
uniform lowp float highlights;

uniform lowp float vignette;

void main()
{
    mediump vec3 centralColor = getSampler(textureCoordinate).rgb;

    mediump vec3 leftColor = getSampler(leftTextureCoordinate).rgb;
    mediump vec3 rightColor = getSampler(rightTextureCoordinate).rgb;
    mediump vec3 topColor = getSampler(topTextureCoordinate).rgb;
    mediump vec3 bottomColor = getSampler(bottomTextureCoordinate).rgb;

    // sharpen
    vec4 result = vec4(
        (centralColor * centerMultiplier -
            (leftColor * edgeMultiplier +
            rightColor * edgeMultiplier +
            topColor * edgeMultiplier +
            bottomColor * edgeMultiplier)),
        getSampler(bottomTextureCoordinate).w);

    // white balance
    mediump vec3 yiq = RGBtoYIQ * result.rgb;
    yiq.b = clamp(yiq.b + tint*0.5226*0.1, -0.5226, 0.5226);
    lowp vec3 rgb = YIQtoRGB * yiq;

    lowp vec3 processed = vec3(
    (rgb.r < 0.5 ? (2.0 * rgb.r * warmFilter.r) : (1.0 - 2.0 * (1.0 - rgb.r) * (1.0 - warmFilter.r))), //adjusting temperature
    (rgb.g < 0.5 ? (2.0 * rgb.g * warmFilter.g) : (1.0 - 2.0 * (1.0 - rgb.g) * (1.0 - warmFilter.g))),
    (rgb.b < 0.5 ? (2.0 * rgb.b * warmFilter.b) : (1.0 - 2.0 * (1.0 - rgb.b) * (1.0 - warmFilter.b))));
    result = vec4(mix(rgb, processed, temperature), result.a);

    // highlights
    mediump float lum1 = dot(result.rgb, luminanceWeighting);
    mediump float shadow1 = clamp((lum1 + (-0.76)*pow(lum1, 2.0)) - lum1, 0.0, 1.0);
    mediump float highlight1 = clamp(
        (1.0 - (pow(1.0-lum1, 1.0/(2.0-highlights)) + (-0.8)*pow(1.0-lum1, 2.0/(2.0-highlights)))) - lum1, -1.0, 0.0);

    lowp vec3 mixed1 = (lum1 + shadow1 + highlight1 ) * (result.rgb / lum1);

    result = vec4(mixed1.rgb, result.a);

    // shadows
    mediump float lum2 = dot(result.rgb, luminanceWeighting);
    mediump float shadow2 = clamp(
        (pow(lum2, 1.0/(shadows+1.0)) + (-0.76)*pow(lum2, 2.0/(shadows+1.0))) - lum2, 0.0, 1.0);
    mediump float highlight2 = clamp((1.0 - (1.0-lum2 + (-0.8)*pow(1.0-lum2, 2.0))) - lum2, -1.0, 0.0);

    lowp vec3 mixed2 = (lum2 + shadow2 + highlight2) * (result.rgb / lum2);

    result = vec4(mixed2.rgb, result.a);

    // vignette
    if (vignette > 0.0) {
        lowp float vignetteEnd = 6.0 - 4.0 * vignette;
        lowp float d = 0.0;
        d = length(positionV);
        lowp float percent = smoothstep(vignetteStart, vignetteEnd, d);
        result = vec4(mix(result.rgb, vignetteColor, percent), result.a);
    }

    gl_FragColor = result;
}
        """
    }
}
