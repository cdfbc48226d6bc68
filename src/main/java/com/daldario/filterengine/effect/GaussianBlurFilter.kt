/*
 * Blurs along one axis per draw with a nine-tap Gaussian kernel. onPrepare turns blurSize into a
 * per-texel step on the chosen axis by dividing by the input size. The vertex shader then places
 * nine sample coordinates from -4 to +4 steps around each point. The fragment shader sums them
 * with weights from 0.05 to 0.18 that total 1.0, keeping the centre sample's alpha.
 */
package com.daldario.filterengine.effect

import com.daldario.filterengine.gl.FloatUniform
import com.daldario.filterengine.gl.ProgramManager
import com.daldario.filterengine.texture.Texture

class GaussianBlurFilter : BaseFilter(GAUSSIAN_BLUR_VERTEX, GAUSSIAN_BLUR_FRAGMENT) {
  /**
   * A value of 1 blurs horizontally and 0 vertically, while any other value leaves the previous
   * step offsets in place, which start at zero.
   */
  private var direction = 1
  /**
   * A value of 0 makes every tap read the centre texel, so with weights summing to 1.0 the RGB
   * passes through unchanged.
   */
  private var blurSize = 0f

  private val texelWidthUniform: FloatUniform = FloatUniform.create("texelWidthOffset", 0.0f)
  private val texelHeightUniform: FloatUniform = FloatUniform.create("texelHeightOffset", 0.0f)

  init {
    // Runs after BaseFilter's init, which already called bindProgram with BaseFilter::class, and
    // this call passes the concrete class.
    ProgramManager.bindProgram(this, GaussianBlurFilter::class)
  }

  fun setDirection(value: Int) {
    direction = value
  }

  fun setBlurSize(value: Float) {
    blurSize = value
  }

  override fun onPrepare(input: Texture) {
    val width = input.getWidth()
    val height = input.getHeight()

    if (direction == 1) {
      // Example: blurSize 2 on a 1000-pixel-wide input gives 0.002, so the taps reach ±0.008 in
      // texture space, about ±8 pixels. A zero width makes the step infinite or NaN.
      texelWidthUniform.setValue((blurSize / width))
      texelHeightUniform.setValue(0.0f)
    } else if (direction == 0) {
      texelWidthUniform.setValue(0.0f)
      texelHeightUniform.setValue((blurSize / height))
    }
  }

  override fun shouldSkip(): Boolean {
    return false;
  }

  companion object {
    const val GAUSSIAN_BLUR_VERTEX = """
attribute highp vec4 position;
attribute highp vec4 inputTextureCoordinate;

const int GAUSSIAN_SAMPLES = 9;

uniform highp float texelWidthOffset;
uniform highp float texelHeightOffset;

varying highp vec2 textureCoordinate;
varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];

void main()
{
    gl_Position = position;
    textureCoordinate = inputTextureCoordinate.xy;

    // Calculate the positions for the blur
    int multiplier = 0;
    vec2 blurStep;
    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);

    for (int i = 0; i < GAUSSIAN_SAMPLES; i++)
    {
		multiplier = (i - ((GAUSSIAN_SAMPLES - 1) / 2));
        // Blur in x (horizontal)
        blurStep = float(multiplier) * singleStepOffset;
        blurCoordinates[i] = inputTextureCoordinate.xy + blurStep;
    }
}
"""

    const val GAUSSIAN_BLUR_FRAGMENT = """
uniform sampler2D source;

lowp vec4 getSampler(highp vec4 textureCoordinate){
    return texture2D(source, textureCoordinate.xy);
}

const lowp int GAUSSIAN_SAMPLES = 9;

varying highp vec2 textureCoordinate;
varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];

uniform mediump vec2 lowerLeft;
uniform mediump vec2 upperRight;

void main()
{
    lowp vec4 fragColor=texture2D(source,textureCoordinate);

    lowp vec3 sum = vec3(0.0);
    sum += texture2D(source, blurCoordinates[0]).rgb * 0.05;
    sum += texture2D(source, blurCoordinates[1]).rgb * 0.09;
    sum += texture2D(source, blurCoordinates[2]).rgb * 0.12;
    sum += texture2D(source, blurCoordinates[3]).rgb * 0.15;
    sum += texture2D(source, blurCoordinates[4]).rgb * 0.18;
    sum += texture2D(source, blurCoordinates[5]).rgb * 0.15;
    sum += texture2D(source, blurCoordinates[6]).rgb * 0.12;
    sum += texture2D(source, blurCoordinates[7]).rgb * 0.09;
    sum += texture2D(source, blurCoordinates[8]).rgb * 0.05;

	gl_FragColor = vec4(sum,fragColor.a);
}
"""
  }
}
