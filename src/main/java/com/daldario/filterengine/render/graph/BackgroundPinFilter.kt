/*
 * Composites one input texture over a background texture in a single full-screen GL draw.
 * EffectRenderer.applyTo supplies the background and the source transform through the
 * FilterController setters, and GraphRegistry.createFilter hands out this filter when no plugin
 * builds one. init binds the shader program once, and reset deletes it and clears the flag so that
 * a later init binds it again. Each draw maps the screen coordinate through sourceImageTransform
 * and then the input's own matrix to sample pin0, and through backgroundTransform to sample the
 * background.
 */
package com.daldario.filterengine.render.graph

import android.graphics.Color
import android.opengl.GLES20
import com.daldario.filterengine.api.FilterController
import com.daldario.filterengine.gl.MatrixUniform
import com.daldario.filterengine.gl.ProgramManager
import com.daldario.filterengine.gl.ShaderSource
import com.daldario.filterengine.gl.TextureUniform
import com.daldario.filterengine.gl.VertexAttribute
import com.daldario.filterengine.gl2.GlFormat
import com.daldario.filterengine.gl2.ScreenClear
import com.daldario.filterengine.gl2.ShaderLoader
import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.Texture
import com.daldario.filterengine.texture.TextureInput

/**
 * Draws the input texture (pin0) over the background texture, blended by pin alpha. Only
 * setSourceImageTransform and setBackground keep state; the other setters do nothing.
 */
class BackgroundPinFilter : FilterController, ShaderSource {

    /**
     * Guards init so the program is bound only once; reset sets it back to false.
     */
    private var initialized = false
    /**
     * Passes the clip-space vertex position through unchanged as screenCoordinate, so the fragment
     * shader receives coordinates in the same space as gl_Position.
     */
    private val vertexShaderSource =
        "\n" +
            "attribute vec4 position;\n" +
            "varying vec4 screenCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    screenCoordinate = position;\n" +
            "    gl_Position = position;\n" +
            "}"

    /**
     * insideBox uses step(edge, v), which is 1 when v >= edge, so each component of s is 1 only
     * for bottomLeft <= v < topRight; for example v = (0.5, 1.2) gives s = (1, 0) and a result of
     * 0. getPin0 clamps all four channels to that value, so samples outside 0..1 become
     * transparent black and the mix in main leaves the background there; inside the box, a pin
     * alpha of 1 shows the pin and 0 shows the background.
     */
    private val fragmentShaderSource =
        "\n" +
            "lowp float insideBox(highp vec2 v, highp vec2 bottomLeft, highp vec2 topRight)\n" +
            "{\n" +
            "    lowp vec2 s = step(bottomLeft, v) - step(topRight, v);\n" +
            "    return s.x * s.y;\n" +
            "}\n" +
            "\n" +
            "uniform highp mat4 pin0Transform;\n" +
            "uniform sampler2D pin0;\n" +
            "\n" +
            "lowp vec4 getPin0(highp vec4 textureCoordinate)\n" +
            "{\n" +
            "    highp vec2 pos = (pin0Transform * textureCoordinate).xy;\n" +
            "    lowp vec4 color = texture2D(pin0, pos);\n" +
            "    lowp float alpha = insideBox(pos, vec2(0.), vec2(1.));\n" +
            "\n" +
            "    color.a = min(color.a, alpha);\n" +
            "    color.r = min(color.r, alpha);\n" +
            "    color.g = min(color.g, alpha);\n" +
            "    color.b = min(color.b, alpha);\n" +
            "    return color;\n" +
            "}\n" +
            "\n" +
            "uniform highp mat4 backgroundTransform;\n" +
            "uniform sampler2D background;\n" +
            "\n" +
            "lowp vec4 getBackground(highp vec4 screenCoordinate)\n" +
            "{\n" +
            "    return texture2D(background, (backgroundTransform * screenCoordinate).xy);\n" +
            "}\n" +
            "\n" +
            "varying highp vec4 screenCoordinate;\n" +
            "uniform highp mat4 sourceImageTransform;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 backgroundColor = getBackground(screenCoordinate);\n" +
            "    lowp vec4 result = getPin0(sourceImageTransform * screenCoordinate);\n" +
            "\n" +
            "    gl_FragColor = mix(backgroundColor, result,result.a);\n" +
            "}"

    private val positionAttribute = VertexAttribute.create("position", GlFormat.VEC4)
    private val pin0Sampler = TextureUniform("pin0")
    private val pin0Transform = MatrixUniform("pin0Transform")
    private val backgroundSampler = TextureUniform("background")
    private val backgroundTransform = MatrixUniform("backgroundTransform")
    private val sourceImageTransform = MatrixUniform("sourceImageTransform")

    /**
     * Held by reference from setBackground; it stays null until that call and is bound at unit 4
     * on each draw.
     */
    private var background: Texture? = null

    override val fragmentSource: String = fragmentShaderSource
    override val vertexSource: String = vertexShaderSource

    override fun attachLookup(lookup: ((String, Int) -> TextureInput?)?, finalOutput: RenderTarget) {
        // Asks the lookup with an empty name and 1, then takes the first entry; when the lookup is
        // null or yields null, the method returns before the target is bound, cleared or drawn.
        val inputTexture = lookup?.invoke("", 1)?.get(0) ?: return
        finalOutput.bind()
        ScreenClear.clearToColor(Color.BLUE)

        // The program has to be current before any uniform or sampler below is set, since GL
        // uniform calls apply to the program in use.
        ProgramManager.useProgram(this@BackgroundPinFilter)
        // Background uses texture unit 4 and the pin uses unit 1. backgroundTransform is set only
        // when a background exists.
        backgroundSampler.bindTexture(4, background)

        background?.getTransformMatrix()?.let {
            backgroundTransform.setMatrix(it)
        }

        // Uses the matrix stored by the last setSourceImageTransform call.
        sourceImageTransform.applyStoredMatrix()

        pin0Sampler.bindTexture(1, inputTexture)
        // The input texture's own matrix is read again on every draw, so it follows the input even
        // when no setter was called.
        pin0Transform.setMatrix(inputTexture.getTransformMatrix())
        positionAttribute.enableAttribute()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        finalOutput.swap()
        positionAttribute.disableAttribute()
        ShaderLoader.checkGlError("finish drawing", "EmptyGraph")
    }

    fun init() {
        if (initialized) return

        ProgramManager.bindProgram(this, BackgroundPinFilter::class)
        initialized = true
    }

    companion object {
        // Each access creates and initializes a new filter.
        val INSTANCE: BackgroundPinFilter
            get() {
                return BackgroundPinFilter().apply { init() }
            }
    }

    override fun setFrameIndex(frameIndex: Long) {
    }

    override fun setCursorPosition(x: Float, y: Float) {
    }

    override fun setImageDate(year: Int, month: Int, day: Int, weekday: Int) {
    }

    override fun setImageTime(hour: Int, minute: Int, second: Int, millisecond: Int) {
    }

    override fun setCurrentGesturePosition(x: Float, y: Float) {
    }

    override fun setTime(hour: Int, minute: Int, second: Int, millisecond: Int) {
    }

    override fun setSize(width: Int, height: Int) {
    }

    override fun setDate(year: Int, month: Int, day: Int, weekday: Int) {
    }

    override fun setSourceImageTransform(mat: FloatArray) {
        // Only stores the matrix; it reaches the shader when attachLookup calls applyStoredMatrix,
        // so it has to be called before a draw to affect that draw.
        sourceImageTransform.storeMatrix(mat)
    }

    override fun setInverseSourceImageTransform(mat: FloatArray) {
    }

    override fun setTotalGesturePosition(x: Float, y: Float) {
    }

    override fun setStrength(intensity: Float) {
    }

    override fun setTotalGestureScale(value: Float) {
    }

    override fun setCurrentGestureScale(value: Float) {
    }

    override fun setTimestamp(value: Float) {
    }

    override fun setRandomSeed(value: Float) {
    }

    override fun setRenderTime(value: Float) {
    }

    override fun setBackground(background: Texture) {
        // Replaces the previous reference without releasing it, so the texture stays owned by the
        // caller, such as EffectRenderer's GradientDrawer.
        this.background = background
    }

    override fun reset() {
        // GraphRegistry.createFilter calls this on a graph it replaces; once initialized is false,
        // a later init binds the program again.
        ProgramManager.deleteProgram(this)
        initialized = false
    }
}
