/*
 * Builds a chain of shader renderers from a FilterConfig and runs them in workflow order, each
 * step drawing into an offscreen buffer or the final target. load must run first: it compiles
 * every node and turns each declared resource into a buffer pool, a static texture bundle or an
 * input slot whose layer count is kept for later lookup. attachLookup then performs one pass. It
 * binds external inputs through the supplied lookup and internal resources from resourcesById,
 * sizes buffers from the latest input or the output size, and draws. The remaining setters only
 * forward values to every node.
 */
package com.daldario.filterengine.graph.render

import com.daldario.filterengine.HandlerRegistry
import com.daldario.filterengine.api.FilterController
import com.daldario.filterengine.config.FilterConfig
import com.daldario.filterengine.config.NodeInput
import com.daldario.filterengine.config.Resource
import com.daldario.filterengine.gl2.BitmapLoader
import com.daldario.filterengine.gl2.FrameCapture
import com.daldario.filterengine.gl2.PathResolver
import com.daldario.filterengine.gl2.ShaderLoader
import com.daldario.filterengine.texture.FrameBufferPool
import com.daldario.filterengine.resource.InputBundle
import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.Texture
import com.daldario.filterengine.texture.VideoTexture
import com.daldario.filterengine.texture.DecodedVideoTexture
import java.io.File
import java.net.URLConnection

open class RenderGraph(val entity: FilterConfig, protected val useAlternateLoader: Boolean) : FilterController {
    private val resourceRegistry = HandlerRegistry()
    /**
     * Same renderers as nodes, keyed by node id so workflow steps can find them; a repeated id
     * keeps only the last renderer here, while nodes keeps all of them.
     */
    protected val nodesById = LinkedHashMap<String, ShaderRenderer>()
    protected val nodes = ArrayList<ShaderRenderer>()
    private val resourcesById = LinkedHashMap<String, InputBundle>()
    /**
     * Size of the most recently resolved external input, written by resolveInput and read when
     * sizing buffers that follow the input; it stays 0 until an input has been resolved.
     */
    private var inputWidth = 0
    private var inputHeight = 0
    private var dumpEnabled = false
    /**
     * Size given through setSize, used for buffers declared with -1 and for frame capture.
     */
    private var outputWidth = 0
    private var outputHeight = 0
    /**
     * Snapshot of resourcesById taken at the end of load; reading it before load throws because
     * the property is lateinit.
     */
    private lateinit var inputs: List<InputBundle>
    /**
     * Buffer resources by id, so a workflow step whose output names one draws into that pool
     * instead of the final target.
     */
    private val bufferBindings = LinkedHashMap<String, BufferBinding>()
    /**
     * Layer count per resource of type input, passed to the lookup when a step asks for that
     * resource.
     */
    private val inputLayers = LinkedHashMap<String, Int>()

    /**
     * Loads both shader sources relative to the config's base folder and prepares each renderer
     * before it is stored.
     */
    protected open fun createNodes() {
        entity.nodes.forEach {
            val fragment = ShaderLoader.loadShaderSource(entity.baseFolder, it.fragment)
            val vertex = ShaderLoader.loadShaderSource(entity.baseFolder, it.vertex)
            val renderer = ShaderRenderer(fragment, vertex, it)
            renderer.prepare()
            nodesById[it.id] = renderer
            nodes.add(renderer)
        }
    }

    /**
     * Nodes are created before resources; resource types other than buffer, static and input are
     * skipped silently.
     */
    open fun load() {
        createNodes()
        for (resource in entity.resources) {
            when (resource.type) {
                "buffer" -> createBuffer(resource)
                "static" -> createStaticResource(resource)
                "input" -> registerInput(resource)
                else -> { }
            }
        }
        // Holds buffer pools and static textures only, since input resources never enter
        // resourcesById.
        inputs = resourcesById.values.toList()
    }

    private fun createStaticResource(resource: Resource) {
        if (resource.type != "static") return
        // The loader is chosen by the MIME type guessed from the file name
        val mimeType = URLConnection.guessContentTypeFromName(resource.path) ?: ""
        // For example photo.png guesses image/png and goes to the bitmap loader, while clip.mp4
        // guesses a video type. A name with no known type yields null, which becomes an empty
        // string and falls through to the extension handler.
        val factory: (String, Int, Boolean) -> InputBundle? = when {
            mimeType.contains("image") -> ::createBitmapStatic
            mimeType.contains("video") -> ::createVideoStatic
            else -> ::createExternalStatic
        }
        // Only the external path can yield null, when no handler matches the extension; that case
        // aborts load with an exception.
        val texture = factory(resource.path, resource.windowSize, resource.mipmap)
                ?: throw Exception("can't create static resource ${resource.path}")
        resourcesById[resource.id] = texture
    }

    override fun setSize(width: Int, height: Int) {
        outputWidth = width
        outputHeight = height
    }

    /**
     * Like the other setters, this passes the values to each node in list order and stores nothing
     * here.
     */
    override fun setTime(hour: Int, minute: Int, second: Int, millisecond: Int) {
        nodes.forEach { it.setTime(hour, minute, second, millisecond) }
    }

    override fun setRandomSeed(value: Float) {
        nodes.forEach { it.setRandomSeed(value) }
    }

    override fun setRenderTime(value: Float) {
        nodes.forEach { it.setRenderTime(value) }
    }

    override fun setTimestamp(value: Float) {
        nodes.forEach { it.setTimestamp(value) }
    }

    /**
     * Runs one render pass. Every bundle in inputs generates mipmaps before any drawing and is
     * prepared after the last step. The capture flag is cleared at the end, so a capture covers a
     * single pass.
     */
    override fun attachLookup(lookup: ((String, Int) -> InputBundle?)?, finalOutput: RenderTarget) {
        inputs.forEach {
            it.generateMipmaps()
        }

        entity.workflow.forEach { step ->
            val node = nodesById[step.node] ?: return@forEach
            // External inputs are bound first; refs to resources that are not inputs, or that the
            // lookup cannot supply, leave the pin unchanged here.
            step.inputs.forEach { ref ->
                val source = resolveInput(lookup, ref) ?: return@forEach
                node.setPinInput(ref.pin, source)
            }

            // Sizing runs on each step, so a buffer following the input picks up the size of the
            // latest input resolved in this or an earlier step; a step whose output is not a
            // buffer draws straight into finalOutput.
            val target: RenderTarget = bufferBindings[step.output]?.let { binding ->
                binding.frameBuffer.let { target ->
                    when {
                        // When a buffer is marked both ways, e.g. width 0 and height -1, the input
                        // size wins because it is tested first.
                        binding.inheritSize -> target.ensureSize(inputWidth, inputHeight)
                        binding.dynamicSize -> target.ensureSize(outputWidth, outputHeight)
                    }
                    target
                }
            } ?: finalOutput

            // Internal buffers and static textures are bound second, so for the same pin a texture
            // found here replaces one set from the lookup.
            step.inputs.forEach { ref ->
                val texture = resourcesById[ref.resource]?.get(ref.index) ?: return@forEach
                node.setPinInput(ref.pin, texture)
            }

            // The resolution value always comes from the final output, even when this step draws
            // into a buffer.
            node.setTargetResolution(finalOutput.getWidth(), finalOutput.getHeight())
            node.draw(target)
            // When enabled, captures after each step at the output size set through setSize.
            if (dumpEnabled) {
                FrameCapture.captureBitmap(outputWidth, outputHeight)

            }
        }

        inputs.forEach {
            it.prepare()
        }
        dumpEnabled = false
    }

    override fun setStrength(value: Float) {
        nodes.forEach { it.setStrength(value) }
    }

    override fun setTotalGestureScale(value: Float) {
        nodes.forEach { it.setTotalGestureScale(value) }
    }

    /**
     * useAlternateLoader picks between the two video texture classes; windowSize is not used for
     * video.
     */
    protected open fun createVideoStatic(path: String, windowSize: Int, mipmap: Boolean): InputBundle {
        return if (useAlternateLoader) VideoTexture.create(entity.baseFolder, path, mipmap)
        else DecodedVideoTexture.create(entity.baseFolder, path, mipmap)
    }

    /**
     * The path is resolved against the base folder, but the handler is chosen by the extension of
     * the raw path, e.g. "look.cube" looks up "cube"; returns null when no handler is registered
     * for it.
     */
    private fun createExternalStatic(path: String, windowSize: Int, mipmap: Boolean): InputBundle? {
        val resolved = PathResolver.resolvePath(entity.baseFolder, path)
        val extension = File(path).extension
        val handler = resourceRegistry.findHandler(extension)
        return handler?.loadFilter(resolved, windowSize, mipmap)
    }

    /**
     * Only records the layer count; the texture itself comes from the lookup during attachLookup.
     */
    private fun registerInput(resource: Resource) {
        if (resource.type != "input") return

        inputLayers[resource.id] = resource.windowSize
    }

    override fun setInverseSourceImageTransform(mat: FloatArray) {
        nodes.forEach { it.setInverseSourceImageTransform(mat) }
    }

    override fun setCurrentGestureScale(value: Float) {
        nodes.forEach { it.setCurrentGestureScale(value) }
    }

    override fun setImageTime(hour: Int, minute: Int, second: Int, millisecond: Int) {
        nodes.forEach { it.setImageTime(hour, minute, second, millisecond) }
    }

    override fun setTotalGesturePosition(x: Float, y: Float) {
        nodes.forEach { it.setTotalGesturePosition(x, y) }
    }

    override fun setDate(year: Int, month: Int, day: Int, weekday: Int) {
        nodes.forEach { it.setDate(year, month, day, weekday) }
    }

    override fun setCursorPosition(x: Float, y: Float) {
        nodes.forEach { it.setCursorPosition(x, y) }
    }

    /**
     * Releases each renderer, each resource bundle and each buffer pool held in the bindings; the
     * maps themselves keep their entries.
     */
    override fun reset() {
        nodesById.values.forEach { it.release() }
        resourcesById.values.forEach { it.release() }
        bufferBindings.values.forEach { it.frameBuffer.release() }
    }

    /**
     * Returns null when the resource is not a declared input, no lookup is given or the lookup has
     * nothing for it; otherwise takes the layer at ref.index.
     */
    private fun resolveInput(lookup: ((String, Int) -> InputBundle?)?, ref: NodeInput): Texture? {
        val windowSize = inputLayers[ref.resource] ?: return null
        val stream = lookup?.invoke(ref.resource, windowSize) ?: return null
        // Records the stream size so buffers that inherit the input size can use it.
        inputWidth = stream.getWidth()
        inputHeight = stream.getHeight()
        return stream[ref.index]
    }

    protected open fun createBitmapStatic(path: String, windowSize: Int, mipmap: Boolean): InputBundle {
        return BitmapLoader.loadFromFolder(entity.baseFolder, path, mipmap)
    }

    private fun createBuffer(resource: Resource) {
        if (resource.type != "buffer") return

        val targetWidth = resource.width
        val targetHeight = resource.height
        // A size of 0 follows the input size, -1 follows the output size
        val inheritSize = targetWidth == 0 || targetHeight == 0
        val dynamicSize = targetWidth == -1 || targetHeight == -1
        val pool = FrameBufferPool(resource.windowSize, resource.mipmap)
        // A buffer with a fixed size such as 512 by 256 is sized once here; the other two kinds
        // stay unsized until attachLookup sizes them.
        if (!inheritSize && !dynamicSize) {
            pool.ensureSize(resource.width, resource.height)
        }

        // The pool is registered both as a readable resource and as a drawable output, so later
        // steps can sample what earlier steps drew.
        resourcesById[resource.id] = pool
        bufferBindings[resource.id] = BufferBinding(pool, inheritSize, dynamicSize)
    }

    override fun setBackground(background: Texture) {
        nodes.forEach { it.setBackground(background) }
    }

    override fun setSourceImageTransform(mat: FloatArray) {
        nodes.forEach { it.setSourceImageTransform(mat) }
    }

    override fun setImageDate(year: Int, month: Int, day: Int, weekday: Int) {
        nodes.forEach { it.setImageDate(year, month, day, weekday) }
    }

    override fun setFrameIndex(frameIndex: Long) {
        nodes.forEach { it.setFrameIndex(frameIndex) }
    }

    override fun setCurrentGesturePosition(x: Float, y: Float) {
        nodes.forEach { it.setCurrentGesturePosition(x, y) }
    }

    /**
     * Pairs a buffer pool with the rule attachLookup uses to size it before drawing.
     */
    private class BufferBinding(
            val frameBuffer: FrameBufferPool,
            val inheritSize: Boolean,
            val dynamicSize: Boolean
    )
}
