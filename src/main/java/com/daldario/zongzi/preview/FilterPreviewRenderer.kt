/*
 * Drives a filter preview on a TextureView. Settings arrive through the adjustment holder and the
 * graph settings, and are forwarded to a FilterProcessor. That processor is built lazily on its
 * own render thread once the view's SurfaceTexture appears. All GL work goes through
 * postToRenderThread: it posts to the render thread's handler, or parks the work in pendingTasks
 * until onSurfaceTextureAvailable wires up the pipeline and replays the queue. Frames come from
 * advance, which merges repeated requests into one advanceTask, and setRunning decides whether
 * setting and plugin changes call advance on their own.
 */
package com.daldario.zongzi.preview

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.net.Uri
import android.opengl.GLES20
import android.view.TextureView
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.egl.WindowSurface
import com.daldario.filterengine.engine.AdjustHolder
import com.daldario.filterengine.engine.GraphSettings
import com.daldario.filterengine.engine.SettingsBuilderBase
import com.daldario.filterengine.engine.ThreadScopedAdjust
import com.daldario.filterengine.pipeline.RenderQueue
import com.daldario.filterengine.processor.FilterNode
import com.daldario.filterengine.processor.FilterProcessor
import com.daldario.filterengine.processor.FrameAcceptor
import com.daldario.filterengine.effect.CombinedParameters
import com.daldario.filterengine.render.graph.SimpleRenderer
import com.daldario.filterengine.renderer.FrameRenderer
import com.daldario.filterengine.renderer.ViewportTracker
import com.daldario.filterengine.texture.TextureInput
import java.util.LinkedList
import java.util.Queue

/**
 * Only Builder can construct it, and it must be installed as the TextureView's
 * SurfaceTextureListener, because the surface it receives is what unblocks all queued work.
 */
class FilterPreviewRenderer private constructor(
    private val source: FrameRenderer?,
    private val adjustments: AdjustHolder,
    private val graphSettings: GraphSettings,
    private val viewport: ViewportTracker,
    private val enabled: Boolean,
    private val autoStart: Boolean
) : TextureView.SurfaceTextureListener,
    FilterNode, CombinedParameters, SimpleRenderer {

    class Builder : SettingsBuilderBase<Builder>() {

        fun build(): FilterPreviewRenderer {
            // A supplied AdjustHolder is kept only when enabled or auto-start is true; otherwise a
            // fresh holder replaces it, so anything set on the builder's holder is dropped.
            val adjustHolder =
                if ((this.isEnabled() == true || this.isAutoStart() == true) && this.getAdjustHolder() != null)
                    this.getAdjustHolder()!!
                else
                    AdjustHolder()

            val graphSettings = this.getGraphSettings() ?: GraphSettings()

            return FilterPreviewRenderer(
                this.getSource(),
                adjustHolder,
                graphSettings,
                ViewportTracker(),
                this.isEnabled()!!,
                this.isAutoStart()!!
            )
        }
    }

    private var surfaceAvailable = false
    /**
     * The thread starts at construction, before any surface exists.
     */
    private val renderThread = ThreadScopedAdjust().also { it.start() }
    private var pipeline: FilterProcessor? = null
    private var surface: WindowSurface? = null
    private var listener: FrameAcceptor? = null
    private var resultCallback: ((TextureInput) -> Unit)? = null
    /**
     * Remembered so that plugins added later get the same auto-advance callback as the settings
     * holders.
     */
    private var running = false

    // Work queued until the surface becomes available
    private val pendingTasks = LinkedList<Runnable>()
    private val plugins = mutableListOf<RenderQueue>()

    /**
     * Both holders dispatch through postToRenderThread, so changes made before the surface exists
     * are queued rather than run without a GL context; their update callbacks start cleared until
     * setRunning(true).
     */
    init {
        adjustments.runner = this::postToRenderThread
        graphSettings.setDispatcher(this::postToRenderThread)
        adjustments.callback = null
        graphSettings.setOnUpdate(null)
    }

    override fun addListener(listener: () -> Unit) = viewport.addListener(listener)

    private fun renderHandler() = this.renderThread.handler

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        this.surfaceAvailable = true
        // The flag is set before posting, so later postToRenderThread calls post directly, and
        // handler ordering keeps them behind this setup block.
        renderHandler().post {
            // The window surface is built from the render thread's EGL state and made current
            // before any pipeline call.
            this.surface = WindowSurface(ThreadScopedAdjust.getState()!!, surface)
            this.surface?.makeCurrent()
            // The pipeline is created only for the first surface; later surfaces reuse it and only
            // update its target size.
            if (pipeline == null) {
                val builder = FilterProcessor.Builder()
                builder.setUseInput(this.enabled)
                builder.setUseTracker(this.autoStart)
                builder.setUseStage(true)
                builder.setRenderer(source)
                pipeline = builder.build()
            }
            pipeline?.setTargetSize(width, height)
            // The sync and apply calls come only after the pipeline is attached as the holders'
            // listener and graph.
            this.adjustments.listener = pipeline
            this.graphSettings.graph = pipeline
            this.adjustments.syncToListener()
            this.graphSettings.applyToGraph()
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            GLES20.glDisable(GLES20.GL_CULL_FACE)

            // Work queued while no surface existed runs here in its original order, after wiring,
            // so queued resize, input-size or plugin calls see a non-null pipeline.
            pendingTasks.drainQueue { runnable -> runnable.run() }
        }
        // surfaceAvailable is already true, so this posts a frame behind the setup block.
        this.advance()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
        this.resize(width, height)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
        // Returning true tells the TextureView it may release the SurfaceTexture; the pipeline is
        // kept for the next surface.
        this.surface?.release()
        this.surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {

    }

    /**
     * Every setter below only forwards to a holder; whether a frame follows depends on the
     * callbacks setRunning attaches.
     */
    override fun setEnabled(enabled: Boolean) {
        this.adjustments.setEnabled(enabled)
    }

    override fun setImage(bitmap: Bitmap?) {
        this.adjustments.setImage(bitmap)
    }

    override fun setTransform(mat: FloatArray) {
        this.graphSettings.setTransform(mat)
    }

    override fun setIntensity(value: Float) {
        this.graphSettings.setIntensity(value)
    }

    override fun setBlurCenterY(blurCenterY: Float) {
        this.adjustments.setBlurCenterY(blurCenterY)
    }

    override fun setBlurRadius(blurRadius: Float) {
        this.adjustments.setBlurRadius(blurRadius)
    }

    override fun setRgbShift(rgbShift: Float) {
        this.adjustments.setRgbShift(rgbShift)
    }

    override fun setBlurCenterX(blurCenterX: Float) {
        this.adjustments.setBlurCenterX(blurCenterX)
    }

    override fun setFade(fade: Float) {
        this.adjustments.setFade(fade)
    }

    override fun setTint(tint: Float) {
        this.adjustments.setTint(tint)
    }

    override fun setHighlights(highlights: Float) {
        this.adjustments.setHighlights(highlights)
    }

    override fun setNoise(noise: Float) {
        this.adjustments.setNoise(noise)
    }

    override fun setSaturation(saturation: Float) {
        this.adjustments.setSaturation(saturation)
    }

    override fun setSharpness(sharpness: Float) {
        this.adjustments.setSharpness(sharpness)
    }

    override fun setVignette(vignette: Float) {
        this.adjustments.setVignette(vignette)
    }

    override fun setTemperature(temperature: Float) {
        this.adjustments.setTemperature(temperature)
    }

    override fun setShadows(shadows: Float) {
        this.adjustments.setShadows(shadows)
    }

    override fun setContrast(contrast: Float) {
        this.adjustments.setContrast(contrast)
    }

    override fun setGamma(gamma: Float) {
        this.adjustments.setGamma(gamma)
    }

    override fun setBlurIntensity(blurIntensity: Float) {
        this.adjustments.setBlurIntensity(blurIntensity)
    }

    // Runs on the render thread once the surface exists, otherwise queues the block
    private fun postToRenderThread(block: () -> Unit) {
        // Before the first surface every block is queued, even if the render thread is idle.
        if (surfaceAvailable) {
            this.renderHandler().post(block)
        } else {
            pendingTasks.add(Runnable { block() })
        }
    }

    /**
     * The emptiness check runs on each pass, so tasks added while draining are run by the same
     * loop.
     */
    private fun <T> Queue<T>.drainQueue(block: (T) -> Unit) {
        while (this.isNotEmpty()) {
            this.poll()?.let { block(it) }
        }
    }

    fun resize(width: Int, height: Int) {
        // The tracker updates at once on the caller's thread; the pipeline follows later on the
        // render thread.
        this.viewport.setTargetSize(width, height)
        postToRenderThread {
            this.surface?.makeCurrent()
            this.pipeline?.setTargetSize(width, height)
        }
    }

    /**
     * The surface is made current first so the block can issue GL calls.
     */
    fun runOnRenderThread(block: () -> Unit) {
        postToRenderThread {
            this.surface?.makeCurrent()
            block()
        }
    }

    /**
     * true hooks advance into the settings, the adjustments and every plugin, then renders one
     * frame at once; false unhooks them all, leaving frames to explicit advance calls.
     */
    fun setRunning(value: Boolean) {
        this.running = value
        if (value) {
            graphSettings.setOnUpdate(this::advance)
            adjustments.callback = this::advance
            plugins.forEach {
                it.setUpdateCallback(this::advance)
            }
            advance()
        } else {
            graphSettings.setOnUpdate(null)
            adjustments.callback = null
            plugins.forEach {
                it.setUpdateCallback(null)
            }
        }
    }

    /**
     * Sets the input size of the tracker now, and of the pipeline on the render thread.
     */
    fun setOutputSize(width: Int, height: Int) {
        this.viewport.setInputSize(width, height)
        postToRenderThread {
            this.pipeline?.setInputSize(width, height)
        }
    }

    /**
     * The pipeline gets the factory on the render thread; it maps a name and a size to a
     * TextureInput.
     */
    fun setTextureFactory(block: (name: String, size: Int) -> TextureInput) {
        postToRenderThread {
            this.pipeline?.setResultFactory(block)
        }
    }

    fun addPlugin(plugin: RenderQueue) {
        // The plugin's completion work uses the same queue-or-post path, and its update callback
        // matches the current running state.
        plugin.setCompletionCallback(this::postToRenderThread)
        if (running) {
            plugin.setUpdateCallback(this::advance)
        } else {
            plugin.setUpdateCallback(null)
        }
        plugins.add(plugin)
        postToRenderThread {
            plugin.release()
            this.pipeline?.addGraph(plugin)
        }
    }

    /**
     * Uses renderThread.post rather than postToRenderThread, so it is never held in pendingTasks;
     * the reset runs with the surface current, and the surface is released last.
     */
    fun release(block: (() -> Unit)?) {
        renderThread.post {
            this.surface?.makeCurrent()
            this.pipeline?.reset(block)
            this.surface?.release()
        }
    }

    // Renders one frame and hands the outputs to the listener and result callback
    private val advanceTask = Runnable {
        this.surface?.makeCurrent()
        this.pipeline?.process(listener != null)
        this.surface?.swapBuffers()
        val graph = this.pipeline?.getOutput()
        val texture = this.pipeline?.getOutputFrame()?.get(0)
        val result = this.pipeline?.lastOutput
        if (graph != null && texture != null) {
            if (this.listener?.accept(graph, texture) == true) this.listener = null
        }
        if (result != null) {
            this.resultCallback?.invoke(result)
        }
    }

    /**
     * Removing a pending advanceTask before posting merges bursts into one render: ten slider
     * changes before the thread runs give a single frame. Before the surface exists, each call
     * queues another copy, and every copy runs on drain.
     */
    fun advance() {
        if (surfaceAvailable) {
            renderHandler().removeCallbacks(advanceTask)
            renderHandler().post(advanceTask)
        } else {
            pendingTasks.add(advanceTask)
        }
    }

    fun reset() {
        // Clears only the graph settings' graph; the pipeline and the adjustment values stay as
        // they are.
        this.graphSettings.clearGraph()

    }

    fun loadFilter(uri: Uri?): FilterConfig? {

        // Runs on the caller's thread and returns graphSettings' result as is, which may be null.
        return this.graphSettings.applyFilter(uri)
    }
}
