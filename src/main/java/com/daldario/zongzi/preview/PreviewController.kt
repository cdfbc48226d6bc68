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

/**
 * Forwards the parameter setters to reflective proxies and owns a FilterProcessor that release()
 * rebuilds. setTaskHandler() and reset() need release() to have run first, or the lateinit engine
 * throws.
 */
internal class PreviewController private constructor(
    private val surfaceProvider: GraphSettings,
    private val sizeTracker: ViewportTracker
) : RenderQueue, SimpleRenderer, ColorParameters, BitmapParameters {
    private lateinit var engine: FilterProcessor
    /**
     * Stays null until setCompletionCallback(). Until then, postToThread() drops its actions
     * without running them.
     */
    private var threadCaller: (((() -> Unit) -> Unit))? = null

    // Proxy implementations of the parameter interfaces, backed by a defaulting handler
    private val adjuster1: ColorParameters = run {
        // Proxy.newProxyInstance accepts only interfaces, so this fails early with a clearer
        // message.
        if (!ColorParameters::class.java.isInterface) {
            throw IllegalArgumentException("Only interface can be wrapped.")
        }
        Proxy.newProxyInstance(
            ColorParameters::class.java.classLoader,
            arrayOf<Class<*>>(ColorParameters::class.java),
            DefaultingInvocationHandler(null)
        ) as ColorParameters
    }
    private val adjuster2: BitmapParameters = run {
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
        // Each call builds a fresh engine and hands it to surfaceProvider, replacing any earlier
        // one.
        engine = FilterProcessor.Builder().apply {
            setUseInput(false)
            setUseTracker(false)
            setUseStage(false)
        }.build()
        // The viewport starts at 1x1. The real size only arrives through a setSize() post.
        engine.setTargetSize(1, 1)

        surfaceProvider.graph = engine
        surfaceProvider.applyToGraph()
    }

    override fun isEmpty() = surfaceProvider.filter == null

    /**
     * threadCaller is stored before the dispatcher is registered, so work the dispatcher posts can
     * reach the thread. Any earlier update callback is cleared.
     */
    override fun setCompletionCallback(threadCaller: (() -> Unit) -> Unit) {
        this.threadCaller = threadCaller
        surfaceProvider.setDispatcher { postToThread(it) }
        surfaceProvider.setOnUpdate(null)
    }

    override fun setUpdateCallback(callback: (() -> Unit)?) {
        surfaceProvider.setOnUpdate(callback)
    }

    private fun postToThread(action: () -> Unit) {
        threadCaller?.let { it { action() } }
    }

    @GlThread
    override fun setTaskHandler(drivingInputGetter: (String, Int) -> TextureInput): FrameBufferPool {
        engine.setResultFactory(drivingInputGetter)
        engine.process(true)
        return engine.getOutput() as FrameBufferPool
    }

    @GlThread
    override fun reset() {
        engine.reset(null)
    }

    fun setSize(width: Int, height: Int) {
        // The tracker is updated on the calling thread. The engine viewport changes later, on
        // whatever thread threadCaller runs actions on, and never if threadCaller is unset.
        sizeTracker.setInputSize(width, height)
        postToThread { engine.setInputSize(width, height) }
    }

    fun loadFilter(uri: Uri?): FilterConfig? = surfaceProvider.applyFilter(uri)
    override fun setIntensity(f: Float) = surfaceProvider.setIntensity(f)
    override fun setImage(bitmap: Bitmap?) = adjuster2.setImage(bitmap)
    override fun setEnabled(z: Boolean) = adjuster2.setEnabled(z)
    override fun setTransform(mat: FloatArray) = surfaceProvider.setTransform(mat)
    fun clearGraph() = surfaceProvider.clearGraph()

    class Builder : SettingsBuilderBase<Builder>() {
        fun build(): PreviewController {
            // Falls back to default settings when the builder was given none.
            val settings = getGraphSettings() ?: GraphSettings()
            val tracker = ViewportTracker()
            return PreviewController(settings, tracker)
        }
    }

    override fun setBlurCenterY(f: Float) = adjuster2.setBlurCenterY(f)
    override fun setBlurRadius(f: Float) = adjuster2.setBlurRadius(f)
    override fun setFade(f: Float) = adjuster1.setFade(f)
    override fun setTint(f: Float) = adjuster1.setTint(f)
    override fun setHighlights(f: Float) = adjuster1.setHighlights(f)
    override fun setNoise(f: Float) = adjuster1.setNoise(f)
    override fun setRgbShift(f: Float) = adjuster2.setRgbShift(f)
    override fun setBlurCenterX(f: Float) = adjuster2.setBlurCenterX(f)
    override fun setSaturation(f: Float) = adjuster1.setSaturation(f)
    override fun setSharpness(f: Float) = adjuster1.setSharpness(f)
    override fun setBlurIntensity(f: Float) = adjuster2.setBlurIntensity(f)
    override fun getLayer() = 1
    override fun setVignette(f: Float) = adjuster1.setVignette(f)
    override fun setTemperature(f: Float) = adjuster1.setTemperature(f)
    override fun setShadows(f: Float) = adjuster1.setShadows(f)
    override fun setContrast(f: Float) = adjuster1.setContrast(f)
    override fun setGamma(f: Float) = adjuster1.setGamma(f)
}
