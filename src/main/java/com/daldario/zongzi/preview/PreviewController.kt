/*
 * Adapts a GraphSettings into a renderable plugin. It implements RenderQueue and SimpleRenderer by
 * driving a FilterProcessor on the GL thread, and implements the parameter interfaces by
 * forwarding each setter either to GraphSettings or to a proxy. release must run first, because it
 * creates the engine that setTaskHandler, reset and the deferred part of setSize use. Work meant
 * for the render thread goes through the caller given to setCompletionCallback.
 */
package com.daldario.zongzi.preview

import android.graphics.Bitmap
import android.net.Uri
import com.daldario.filterengine.GlThread
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.effect.BitmapParameters
import com.daldario.filterengine.effect.ColorParameters
import com.daldario.filterengine.engine.GraphSettings
import com.daldario.filterengine.engine.SettingsBuilderBase
import com.daldario.filterengine.pipeline.RenderQueue
import com.daldario.filterengine.processor.FilterProcessor
import com.daldario.filterengine.proxy.DefaultingInvocationHandler
import com.daldario.filterengine.render.graph.SimpleRenderer
import com.daldario.filterengine.renderer.ViewportTracker
import com.daldario.filterengine.texture.FrameBufferPool
import com.daldario.filterengine.texture.TextureInput
import java.lang.reflect.Proxy

internal class PreviewController private constructor(
    private val graphSettings: GraphSettings,
    private val sizeTracker: ViewportTracker
) : RenderQueue, SimpleRenderer, ColorParameters, BitmapParameters {
    /**
     * This is unset until release runs, so calling setTaskHandler or reset earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var engine: FilterProcessor
    /**
     * Takes a block and runs it wherever the caller supplied. It stays null until
     * setCompletionCallback is called.
     */
    private var threadCaller: (((() -> Unit) -> Unit))? = null

    // Proxy implementations of the parameter interfaces, backed by a defaulting handler
    private val colorParameters: ColorParameters = run {
        if (!ColorParameters::class.java.isInterface) {
            throw IllegalArgumentException("Only interface can be wrapped.")
        }
        Proxy.newProxyInstance(
            ColorParameters::class.java.classLoader,
            arrayOf<Class<*>>(ColorParameters::class.java),
            DefaultingInvocationHandler(null)
        ) as ColorParameters
    }
    private val bitmapParameters: BitmapParameters = run {
        if (!BitmapParameters::class.java.isInterface) {
            throw IllegalArgumentException("Only interface can be wrapped.")
        }
        Proxy.newProxyInstance(
            BitmapParameters::class.java.classLoader,
            arrayOf<Class<*>>(BitmapParameters::class.java),
            DefaultingInvocationHandler(null)
        ) as BitmapParameters
    }

    @GlThread
    override fun release() {
        // Each call builds a fresh engine and hands it to graphSettings, replacing any earlier
        // one.
        engine = FilterProcessor.Builder().apply {
            setUseInput(false)
            setUseTracker(false)
            setUseStage(false)
        }.build()
        engine.setTargetSize(1, 1)

        graphSettings.graph = engine
        graphSettings.applyToGraph()
    }

    /**
     * Emptiness depends only on whether graphSettings holds a filter, not on whether the engine
     * exists yet.
     */
    override fun isEmpty() = graphSettings.filter == null

    override fun setCompletionCallback(threadCaller: (() -> Unit) -> Unit) {
        this.threadCaller = threadCaller
        // Work dispatched by graphSettings is routed through postToThread. Any earlier update
        // callback is cleared, so setUpdateCallback must be called again afterwards.
        graphSettings.setDispatcher { postToThread(it) }
        graphSettings.setOnUpdate(null)
    }

    override fun setUpdateCallback(callback: (() -> Unit)?) {
        graphSettings.setOnUpdate(callback)
    }

    private fun postToThread(action: () -> Unit) {
        // Work posted before setCompletionCallback is dropped without error.
        threadCaller?.let { it { action() } }
    }

    @GlThread
    override fun setTaskHandler(drivingInputGetter: (String, Int) -> TextureInput): FrameBufferPool {
        // During process(true) the factory supplies inputs for a String and Int key. The output is
        // then cast to FrameBufferPool, which throws ClassCastException if it is another type.
        engine.setResultFactory(drivingInputGetter)
        engine.process(true)
        return engine.getOutput() as FrameBufferPool
    }

    @GlThread
    override fun reset() {
        engine.reset(null)
    }

    fun setSize(width: Int, height: Int) {
        // The tracker is updated at once on the calling thread. The engine is updated later, and
        // only if a thread caller is set; that posted action throws if release has not run by
        // then.
        sizeTracker.setInputSize(width, height)
        postToThread { engine.setInputSize(width, height) }
    }

    fun loadFilter(uri: Uri?): FilterConfig? = graphSettings.applyFilter(uri)
    /**
     * Intensity and transform go to graphSettings, while every other setter goes to one of the two
     * proxies.
     */
    override fun setIntensity(value: Float) = graphSettings.setIntensity(value)
    override fun setImage(bitmap: Bitmap?) = bitmapParameters.setImage(bitmap)
    override fun setEnabled(enabled: Boolean) = bitmapParameters.setEnabled(enabled)
    override fun setTransform(mat: FloatArray) = graphSettings.setTransform(mat)
    fun clearGraph() = graphSettings.clearGraph()

    class Builder : SettingsBuilderBase<Builder>() {
        fun build(): PreviewController {
            // Reuses the GraphSettings from the base builder when present and otherwise creates a
            // default one; each build gets its own ViewportTracker.
            return PreviewController(getGraphSettings() ?: GraphSettings(), ViewportTracker())
        }
    }

    override fun setBlurCenterY(value: Float) = bitmapParameters.setBlurCenterY(value)
    override fun setBlurRadius(value: Float) = bitmapParameters.setBlurRadius(value)
    override fun setFade(value: Float) = colorParameters.setFade(value)
    override fun setTint(value: Float) = colorParameters.setTint(value)
    override fun setHighlights(value: Float) = colorParameters.setHighlights(value)
    override fun setNoise(value: Float) = colorParameters.setNoise(value)
    override fun setRgbShift(value: Float) = bitmapParameters.setRgbShift(value)
    override fun setBlurCenterX(value: Float) = bitmapParameters.setBlurCenterX(value)
    override fun setSaturation(value: Float) = colorParameters.setSaturation(value)
    override fun setSharpness(value: Float) = colorParameters.setSharpness(value)
    override fun setBlurIntensity(value: Float) = bitmapParameters.setBlurIntensity(value)
    override fun getLayer() = 1
    override fun setVignette(value: Float) = colorParameters.setVignette(value)
    override fun setTemperature(value: Float) = colorParameters.setTemperature(value)
    override fun setShadows(value: Float) = colorParameters.setShadows(value)
    override fun setContrast(value: Float) = colorParameters.setContrast(value)
    override fun setGamma(value: Float) = colorParameters.setGamma(value)
}
