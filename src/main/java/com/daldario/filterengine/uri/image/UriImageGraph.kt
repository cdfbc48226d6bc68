/*
 * Draws a source texture over a background in one full-screen GL pass, optionally recoloring it
 * through a lookup image loaded from a file URI. loadUri decodes the image into a reused
 * BitmapTexture and switches the lookup on or off. The setters store the strength, background and
 * source transform, and attachLookup uploads them when it draws into the final render target.
 * create binds the program once through attach. reset frees the texture and program and clears the
 * attached flag so attach can bind again.
 */
package com.daldario.filterengine.uri.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.opengl.GLES20
import com.daldario.filterengine.api.FilterController
import com.daldario.filterengine.gl.BooleanUniform
import com.daldario.filterengine.gl.FloatMapper
import com.daldario.filterengine.gl.FloatUniform
import com.daldario.filterengine.gl.MatrixUniform
import com.daldario.filterengine.gl.ProgramManager
import com.daldario.filterengine.gl.ShaderSource
import com.daldario.filterengine.gl.TextureUniform
import com.daldario.filterengine.gl.VertexAttribute
import com.daldario.filterengine.gl2.BitmapLoader
import com.daldario.filterengine.gl2.GlFormat
import com.daldario.filterengine.gl2.ScreenClear
import com.daldario.filterengine.gl2.ShaderLoader
import com.daldario.filterengine.texture.BitmapTexture
import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.Texture
import com.daldario.filterengine.texture.TextureInput

class UriImageGraph : FilterController, ShaderSource {

    /**
     * Optional until setBackground is called; while null, attachLookup skips uploading
     * backgroundTransform.
     */
    private var background: Texture? = null
    /**
     * Lookup texture, created on first upload and reused for later images until reset releases it.
     */
    private var texture: BitmapTexture? = null

    /**
     * Guards attach so the program is bound only once until reset clears this flag.
     */
    private var attached: Boolean = false

    /**
     * Passes each quad vertex through unchanged and also as screenCoordinate, which the fragment
     * shader maps through its transform matrices before sampling.
     */
    private val vertexShader = "\n" + """
        attribute vec4 position;
        varying vec4 screenCoordinate;
        void main()
        {
            screenCoordinate = position;
            gl_Position = position;
        }
    """.trimIndent()

    /**
     * insideBox gives 1 only when pos lies in [0,1) on both axes, so getPin0 returns transparent
     * black outside the source texture. The lookup splits blue into 64 levels on an 8 by 8 grid of
     * tiles: blue 0.5 gives blueColor 31.5, floor 31 is column 7 row 3, ceil 32 is column 0 row 4,
     * and the two samples are mixed by fract 0.5. Red and green place the sample inside each tile.
     * Intensity blends only rgb and keeps alpha, and the final color covers the background by the
     * result's alpha.
     */
    private val fragmentShader = "\n" + """
        lowp float insideBox(highp vec2 v, highp vec2 bottomLeft, highp vec2 topRight)
        {
            lowp vec2 s = step(bottomLeft, v) - step(topRight, v);
            return s.x * s.y;
        }

        uniform highp mat4 pin0Transform;
        uniform sampler2D pin0;

        lowp vec4 getPin0(highp vec4 textureCoordinate)
        {
            highp vec2 pos = (pin0Transform * textureCoordinate).xy;
            lowp vec4 color = texture2D(pin0, pos);
            lowp float alpha = insideBox(pos, vec2(0.), vec2(1.));

            color.a = min(color.a, alpha);
            color.r = min(color.r, alpha);
            color.g = min(color.g, alpha);
            color.b = min(color.b, alpha);
            return color;
        }

        uniform highp mat4 backgroundTransform;
        uniform sampler2D background;

        lowp vec4 getBackground(highp vec4 screenCoordinate)
        {
            return texture2D(background, (backgroundTransform * screenCoordinate).xy);
        }

        varying highp vec4 screenCoordinate;
        uniform highp mat4 sourceImageTransform;

        uniform lowp float lookupIntensity;
        uniform lowp int hasLookup;

        uniform sampler2D lookupTexture;

        void main()
        {
            lowp vec4 backgroundColor = getBackground(screenCoordinate);
            lowp vec4 result = getPin0(sourceImageTransform * screenCoordinate);

            if (hasLookup == 1) {
                // lookup filter
                highp float blueColor = result.b * 63.0;

                highp vec2 quad1;
                quad1.y = floor(floor(blueColor) / 8.0);
                quad1.x = floor(blueColor) - (quad1.y * 8.0);

                highp vec2 quad2;
                quad2.y = floor(ceil(blueColor) / 8.0);
                quad2.x = ceil(blueColor) - (quad2.y * 8.0);

                highp vec2 texPos1;
                texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * result.r);
                texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * result.g);

                highp vec2 texPos2;
                texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * result.r);
                texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * result.g);

                lowp vec4 newColor1 = texture2D(lookupTexture, texPos1);
                lowp vec4 newColor2 = texture2D(lookupTexture, texPos2);

                lowp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));
                result = mix(result, vec4(newColor.rgb, result.w), lookupIntensity);
            }

            gl_FragColor = mix(backgroundColor, result,result.a);
        }
    """.trimIndent()

    /**
     * Four vertices, drawn below as a triangle strip.
     */
    private val positionAttribute = VertexAttribute("position", GlFormat.fullScreenQuad())

    private val pin0Sampler = TextureUniform("pin0")
    private val pin0Transform = MatrixUniform("pin0Transform")

    private val backgroundSampler = TextureUniform("background")
    private val backgroundTransform = MatrixUniform("backgroundTransform")

    private val sourceImageTransform = MatrixUniform("sourceImageTransform")

    private val lookupSampler = TextureUniform("lookupTexture")

    /**
     * Starts false, and only setBitmap and reset change it, so it is true only after a bitmap has
     * been uploaded into texture.
     */
    private val hasLookupUniform = BooleanUniform("hasLookup", false)
    // Intensity is given in percent and passed to the shader as 0..1
    private val lookupIntensity = FloatUniform("lookupIntensity", 0f, FloatMapper { it / 100 })

    /**
     * Draws one frame, taking the first texture of channel "" at stage 1 as pin0. If the provider
     * is null or yields no first texture, it returns before binding or clearing anything.
     * Otherwise it binds the target, clears it, selects the program, uploads the samplers and
     * uniforms, draws, swaps and disables the attribute, in that order.
     */
    override fun attachLookup(textureProvider: ((channel: String, stage: Int) -> TextureInput?)?, finalOutput: RenderTarget) {
        val pin0 = textureProvider?.invoke("", 1)?.get(0) ?: return

        finalOutput.bind()

        // This clear runs after bind(), so it applies to finalOutput.
        ScreenClear.clearToColor(Color.BLUE)

        // Uniform and sampler uploads go to the program in use, so this call must precede them.
        ProgramManager.useProgram(this)

        // Units 4, 1 and 2 keep the three samplers apart. With no background, the earlier
        // backgroundTransform is kept.
        backgroundSampler.bindTexture(4, background)
        background?.getTransformMatrix()?.run { backgroundTransform.setMatrix(this) }
        // Uploads the matrix last stored through setSourceImageTransform.
        sourceImageTransform.applyStoredMatrix()

        pin0Sampler.bindTexture(1, pin0)
        // Read from the input texture on every frame, unlike the stored source transform.
        pin0Transform.setMatrix(pin0.getTransformMatrix())

        positionAttribute.enableAttribute()

        // When texture is null, hasLookup is also false, so the shader never reads this sampler.
        lookupSampler.bindTexture(2, texture)

        hasLookupUniform.apply()
        lookupIntensity.apply()

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        finalOutput.swap()

        positionAttribute.disableAttribute()

        ShaderLoader.checkGlError("finish drawing", "EmptyGraph")
    }

    /**
     * Clearing attached lets attach() bind the program again after deletion. The lookup is off
     * until the next image is loaded into a new texture.
     */
    override fun reset() {
        texture?.release()
        texture = null
        hasLookupUniform.enabled = false

        ProgramManager.deleteProgram(this)
        attached = false
    }

    override fun setSourceImageTransform(mat: FloatArray) = sourceImageTransform.storeMatrix(mat)

    override fun setBackground(background: Texture) { this.background = background }

    override fun setStrength(intensity: Float) {
        lookupIntensity.setValue(intensity)
    }

    /**
     * Time, date, gesture, size, seed and inverse-transform inputs are accepted and ignored, since
     * the shader declares no uniforms for them.
     */
    override fun setImageTime(hour: Int, minute: Int, second: Int, millisecond: Int) {}
    override fun setFrameIndex(frameIndex: Long) {}
    override fun setTime(hour: Int, minute: Int, second: Int, millisecond: Int) {}
    override fun setImageDate(year: Int, month: Int, day: Int, weekday: Int) {}
    override fun setDate(year: Int, month: Int, day: Int, weekday: Int) {}
    override fun setTotalGesturePosition(x: Float, y: Float) {}
    override fun setCursorPosition(x: Float, y: Float) {}
    override fun setSize(width: Int, height: Int) {}
    override fun setTotalGestureScale(value: Float) {}
    override fun setCurrentGesturePosition(x: Float, y: Float) {}
    override fun setTimestamp(value: Float) {}
    override fun setRandomSeed(value: Float) {}
    override fun setInverseSourceImageTransform(mat: FloatArray) {}
    override fun setCurrentGestureScale(value: Float) {}
    override fun setRenderTime(value: Float) {}

    override val vertexSource: String get() = vertexShader
    override val fragmentSource: String get() = fragmentShader

    /**
     * A null URI turns the lookup off but keeps the texture. Only hierarchical URIs whose scheme
     * is file in any case are read, and any other URI leaves the lookup state and texture as they
     * were.
     */
    fun loadUri(uri: Uri?) {
        if (uri == null) {
            setBitmap(null)
            return
        }

        if (uri.isHierarchical) {
            when(uri.scheme?.lowercase()) {
                "file" -> {
                    val path = uri.path
                    // file://android_asset/... is read from the app's assets
                    when(uri.host) {
                        "android_asset" -> setBitmap(BitmapLoader.loadAsset(path.substring(1)))
                        else -> setBitmap(BitmapFactory.decodeFile(path))
                    }
                }
            }
        }
    }

    /**
     * A null bitmap only disables the lookup and keeps the texture. A bitmap enables it and is
     * uploaded into the single texture, created on first use.
     */
    private fun setBitmap(bitmap: Bitmap?) {
        if (bitmap == null) {
            hasLookupUniform.enabled = false
        } else {
            hasLookupUniform.enabled = true

            if (texture == null) {
                texture = BitmapTexture(true, false)
            }

            texture?.upload(bitmap)
        }
    }

    companion object {
        /**
         * The returned graph already has its program bound.
         */
        fun create(): UriImageGraph {
            val graph = UriImageGraph()

            graph.attach()

            return graph
        }
    }

    /**
     * Binding again after reset works because reset clears attached.
     */
    fun attach() {
        if (attached) return

        ProgramManager.bindProgram(this, UriImageGraph::class)

        attached = true
    }
}
