/*
 * Draws one node's shader into a render target. The constructor gives each pin a texture unit, and
 * prepare creates only the uniforms that the node's options enable, then binds the program and the
 * locations. Before each draw, callers set values through the ParameterSink setters and
 * setPinInput. draw applies those values, binds the background and the pins, renders a four-vertex
 * strip and clears the pin inputs. release deletes the program.
 */
package com.daldario.filterengine.graph.render

import android.opengl.GLES20
import com.daldario.filterengine.api.ParameterSink
import com.daldario.filterengine.config.Node
import com.daldario.filterengine.config.UniformOptions
import com.daldario.filterengine.gl.FloatArrayUniform
import com.daldario.filterengine.gl.FloatMapper
import com.daldario.filterengine.gl.FloatUniform
import com.daldario.filterengine.gl.IntUniform
import com.daldario.filterengine.gl.MatrixUniform
import com.daldario.filterengine.gl.ProgramManager
import com.daldario.filterengine.gl.ShaderSource
import com.daldario.filterengine.gl.TextureUniform
import com.daldario.filterengine.gl.Uniform
import com.daldario.filterengine.gl.VertexAttribute
import com.daldario.filterengine.gl2.GlFormat
import com.daldario.filterengine.gl2.MatrixPresets
import com.daldario.filterengine.gl2.ScreenClear
import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.Texture

/**
 * Renders one node's shader. The fragment and vertex sources are given as text. Each uniform exists only when the node's UniformOptions enables it, so a setter or
 * apply for a disabled one does nothing.
 */
class ShaderRenderer(private val fragment: String?, private val vertex: String?, private val node: Node) :
    ParameterSink,
    ShaderSource {
    /**
     * Kept across draws, unlike pin inputs, until setBackground replaces it.
     */
    private var backgroundInput: Texture? = null
    private val positionAttribute: VertexAttribute =
        VertexAttribute.create("position", GlFormat.fullScreenQuad())

    override val fragmentSource: String?
        get() = fragment
    override val vertexSource: String?
        get() = vertex

    /**
     * Keyed by pin id; if two pins share an id, toMap keeps the later one, but that pin still
     * keeps the unit its own position gave it.
     */
    private val pinBindings: Map<String, PinBinding>
    private val pinIds: List<String>
    private val pinInputs: MutableMap<String, Texture>

    init {
        // Pin textures are bound starting at texture unit 5
        pinBindings = node.pins.mapIndexed { index, pin ->
            pin.id to PinBinding(
                pin,
                index + 5
            )
        }.toMap()

        // Follows the pins' insertion order, so draw binds pins in the node's order.
        pinIds = pinBindings.keys.toList()
        pinInputs = mutableMapOf()
    }


    /**
     * Ids with no binding are stored but never used; an input lasts only until the next draw.
     */
    fun setPinInput(pinId: String, input: Texture) {
        pinInputs[pinId] = input
    }


    /**
     * Must run before the first draw. The uniforms list is filled lazily on first access, so a
     * draw before this would capture only null fields and stay empty.
     */
    fun prepare() {
        createFields(node.uniform)

        // The returned program id is used for every location lookup below.
        val program = ProgramManager.bindProgram(this, ShaderRenderer::class)
        pinBindings.values.forEach {
            it.bindLocation(program)
        }

        // The stored matrices start as orthographic until setSourceImageTransform and
        // setInverseSourceImageTransform store others.
        sourceImageTransform?.bindLocation(program)
        sourceImageTransform?.storeMatrix(MatrixPresets.newOrthographic())

        inverseSourceImageTransform?.bindLocation(program)
        inverseSourceImageTransform?.storeMatrix(MatrixPresets.newOrthographic())
    }

    fun draw(output: RenderTarget) {
        output.bind()

        // The literal is a Long in Kotlin, so toInt keeps its low 32 bits as a negative Int.
        ScreenClear.clearToColor(0xFFFF0000.toInt())


        ProgramManager.useProgram(this)

        // Written before the apply loop so this frame's output size is sent; the last two
        // components stay zero.
        resolution?.setValue(0, output.getWidth().toFloat())
        resolution?.setValue(1, output.getHeight().toFloat())
        resolution?.setValue(2, 0.0f)
        resolution?.setValue(3, 0.0f)
        
        // Sends every value the setters stored since the last draw.
        uniforms.forEach { it.apply() }

        // Background texture is bound on texture unit 4, below the pins' units
        background?.bindTexture(4, backgroundInput)

        // With no background or no matrix, the previous transform is kept.
        backgroundInput?.getTransformMatrix()?.let {
            backgroundTransform?.setMatrix(it)
        }

        sourceImageTransform?.applyStoredMatrix()
        inverseSourceImageTransform?.applyStoredMatrix()

        // Pins without an input this frame are skipped and their uniforms are left unchanged.
        pinIds.forEach { pinId ->
            pinInputs[pinId]?.let { input ->
                pinBindings[pinId]?.bind(input)
            }
        }

        positionAttribute.enableAttribute()

        // Four vertices as a triangle strip cover the quad from positionAttribute.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        output.swap()
        positionAttribute.disableAttribute()

        // Pin inputs must be set again before every draw.
        pinInputs.clear()
    }

    /**
     * All uniform fields stay null until createFields runs, so setters called earlier are dropped.
     */
    private var background: TextureUniform? = null
    private var backgroundTransform: MatrixUniform? = null

    private var sourceImageTransform: MatrixUniform? = null
    private var inverseSourceImageTransform: MatrixUniform? = null

    private var resolution: FloatArrayUniform? = null
    private var strength: FloatUniform? = null

    private var targetResolution: FloatArrayUniform? = null

    private var date: FloatArrayUniform? = null
    private var time: FloatArrayUniform? = null
    private var imageDate: FloatArrayUniform? = null
    private var imageTime: FloatArrayUniform? = null

    private var timestamp: FloatUniform? = null
    private var renderTime: FloatUniform? = null
    private var randomSeed: FloatUniform? = null
    private var frameIndex: IntUniform? = null
    private var cursorPosition: FloatArrayUniform? = null
    private var currentGesturePosition: FloatArrayUniform? = null
    private var currentGestureScale: FloatUniform? = null
    private var totalGesturePosition: FloatArrayUniform? = null
    private var totalGestureScale: FloatUniform? = null


    /**
     * Stored only; draw sends it with the other uniforms.
     */
    fun setTargetResolution(width: Int, height: Int) {
        targetResolution?.setValue(0, width.toFloat())
        targetResolution?.setValue(1, height.toFloat())
        targetResolution?.setValue(2, 0.0f)
        targetResolution?.setValue(3, 0.0f)
    }


    fun release() {
        ProgramManager.deleteProgram(this)
    }

    // Every non-null Uniform field of this renderer, collected via reflection
    private val uniforms: List<Uniform> by lazy {
        // Runs once. A field assigned after the first access is never added, and the private
        // fields need isAccessible before get.
        javaClass
            .declaredFields
            .filter {
                Uniform::class.java.isAssignableFrom(it.type)
            }
            .map {
                it.isAccessible = true
                it.get(this) as? Uniform
            }
            .filterNotNull()
    }

    /**
     * Each enabled option gets a uniform whose name matches the shader's.
     */
    private fun createFields(options: UniformOptions) {

        if (options.background) {
            background = TextureUniform("background")
            backgroundTransform = MatrixUniform("backgroundTransform")
        }

        if (options.sourceImageTransform) {
            sourceImageTransform = MatrixUniform("sourceImageTransform")
        }

        if (options.inverseSourceImageTransform) {
            inverseSourceImageTransform = MatrixUniform("inverseSourceImageTransform")
        }

        if (options.resolution) {
            resolution = FloatArrayUniform("resolution", 0.0f, 0f, 0f, 0f)
        }

        if (options.strength) {
            // The lambda divides by 100, mapping 50 to 0.5.
            strength =
                FloatUniform("strength", 0.0f, FloatMapper { it / 100 })
        }

        if (options.targetResolution) {
            targetResolution = FloatArrayUniform("targetResolution", 0.0f, 0f, 0f, 0f)
        }

        if (options.date) {
            date = FloatArrayUniform("date", 0.0f, 0f, 0f, 0f)
        }

        if (options.time) {
            time = FloatArrayUniform("time", 0.0f, 0f, 0f, 0f)
        }

        if (options.imageDate) {
            imageDate = FloatArrayUniform("imageDate", 0.0f, 0f, 0f, 0f)
        }

        if (options.imageTime) {
            imageTime = FloatArrayUniform("imageTime", 0.0f, 0f, 0f, 0f)
        }

        if (options.timestamp) {
            timestamp = FloatUniform.create("timestamp", 0.0f)
        }

        if (options.renderTime) {
            renderTime = FloatUniform.create("renderTime", 0.0f)
        }

        if (options.randomSeed) {
            randomSeed = FloatUniform.create("randomSeed", 0.0f)
        }

        if (options.frameIndex) {
            // Takes a Long to match setFrameIndex.
            frameIndex = IntUniform("frameIndex", 0L)
        }

        if (options.cursorPosition) {
            // Positions are two components (x, y), while date, time and resolution use four.
            cursorPosition = FloatArrayUniform("cursorPosition", 0.0f, 0f)
        }

        if (options.currentGesturePosition) {
            currentGesturePosition = FloatArrayUniform("currentGesturePosition", 0.0f, 0f)
        }

        if (options.currentGestureScale) {
            currentGestureScale = FloatUniform.create("currentGestureScale", 0.0f)
        }

        if (options.totalGesturePosition) {
            totalGesturePosition = FloatArrayUniform("totalGesturePosition", 0.0f, 0f)
        }

        if (options.totalGestureScale) {
            totalGestureScale = FloatUniform.create("totalGestureScale", 0.0f)
        }
    }

    //<editor-fold desc="Contract">

    override fun setRandomSeed(value: Float) {
        // Setters only store values. Nothing reaches GL until the next draw, and a call for a
        // disabled uniform does nothing.
        randomSeed?.setValue(value)
    }

    override fun setRenderTime(value: Float) {
        renderTime?.setValue(value)
    }

    /**
     * Stored and sent by applyStoredMatrix on every draw, replacing the orthographic default.
     */
    override fun setInverseSourceImageTransform(mat: FloatArray) {
        inverseSourceImageTransform?.storeMatrix(mat)
    }

    /**
     * Components 0 to 3 hold hour, minute, second and millisecond.
     */
    override fun setImageTime(hour: Int, minute: Int, second: Int, millisecond: Int) {
        imageTime?.setValue(0, hour.toFloat())
        imageTime?.setValue(1, minute.toFloat())
        imageTime?.setValue(2, second.toFloat())
        imageTime?.setValue(3, millisecond.toFloat())
    }

    override fun setCurrentGestureScale(value: Float) {
        currentGestureScale?.setValue(value)
    }

    /**
     * Weekday goes in the fourth component, after year, month and day.
     */
    override fun setDate(year: Int, month: Int, day: Int, weekday: Int) {
        date?.setValue(0, year.toFloat())
        date?.setValue(1, month.toFloat())
        date?.setValue(2, day.toFloat())
        date?.setValue(3, weekday.toFloat())
    }

    override fun setTime(hour: Int, minute: Int, second: Int, millisecond: Int) {
        time?.setValue(0, hour.toFloat())
        time?.setValue(1, minute.toFloat())
        time?.setValue(2, second.toFloat())
        time?.setValue(3, millisecond.toFloat())
    }

    override fun setTotalGesturePosition(x: Float, y: Float) {
        totalGesturePosition?.setValue(0, x)
        totalGesturePosition?.setValue(1, y)
    }

    override fun setCursorPosition(x: Float, y: Float) {
        cursorPosition?.setValue(0, x)
        cursorPosition?.setValue(1, y)
    }

    override fun setTotalGestureScale(value: Float) {
        totalGestureScale?.setValue(value)
    }

    override fun setTimestamp(value: Float) {
        timestamp?.setValue(value)
    }

    override fun setSourceImageTransform(mat: FloatArray) {
        sourceImageTransform?.storeMatrix(mat)
    }

    /**
     * Only the reference is kept; draw binds it to unit 4.
     */
    override fun setBackground(background: Texture) {
        backgroundInput = background
    }

    override fun setStrength(value: Float) {
        strength?.setValue(value)
    }

    override fun setImageDate(year: Int, month: Int, day: Int, weekday: Int) {
        imageDate?.setValue(0, year.toFloat())
        imageDate?.setValue(1, month.toFloat())
        imageDate?.setValue(2, day.toFloat())
        imageDate?.setValue(3, weekday.toFloat())
    }

    override fun setFrameIndex(value: Long) {
        frameIndex?.setValue(value)
    }

    override fun setCurrentGesturePosition(x: Float, y: Float) {
        currentGesturePosition?.setValue(0, x)
        currentGesturePosition?.setValue(1, y)
    }

    //</editor-fold>
}
