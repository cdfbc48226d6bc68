/*
 * Builds a FilterProcessor from the builder's options and connects two settings holders to it, so
 * every change made through this engine reaches the processor. The constructor makes the surface
 * current and builds the processor. It then points AdjustHolder and GraphSettings at the
 * processor, giving each a runner that runs work at once on the calling thread, and replays their
 * stored values before setting input and target sizes. Later effect setters are routed to one
 * holder or the other. release() makes the surface current again before it stops processing and
 * destroys the surface.
 */
package com.daldario.filterengine.engine

import android.graphics.Bitmap
import android.net.Uri
import com.daldario.filterengine.surface.RenderSurface
import com.daldario.filterengine.effect.CombinedParameters
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.pipeline.RenderQueue
import com.daldario.filterengine.processor.FilterNode
import com.daldario.filterengine.processor.FilterProcessor
import com.daldario.filterengine.render.graph.SimpleRenderer
import com.daldario.filterengine.renderer.FrameRenderer
import com.daldario.filterengine.texture.TextureInput

class FilterEngine(
    frameRenderer: FrameRenderer?,
    previewWidth: Int,
    previewHeight: Int,
    width: Int,
    height: Int,
    private val adjustHolder: AdjustHolder,
    private val graphSettingHolder: GraphSettings,
    enabled: Boolean,
    autoStart: Boolean,
    frameRate: Float,
    private var timeline: RenderSurface?
) : FilterNode,
    CombinedParameters,
    SimpleRenderer {
    /**
     * -1 means no stored position; release() seeks the surface only when this is zero or more.
     */
    private var position = -1L

    /**
     * Kotlin runs initializers in declaration order, so this runs before the renderer property
     * below is built, and the surface is already current while the FilterProcessor is created.
     */
    init {
        this.timeline?.apply {
            makeCurrent()
        }
    }

    private val renderer: FilterProcessor = FilterProcessor.Builder().apply {
        // The stage is on only when a FrameRenderer was given; a null source turns it off.
        setUseStage(frameRenderer != null)
        setRenderer(frameRenderer)
        setUseTracker(autoStart)
        setUseInput(enabled)
        setFrameRate(frameRate)
    }.build()

    /**
     * The holders get their target and runner before syncToListener() and applyToGraph() replay
     * stored values, so the replay lands in this renderer; sizes are set afterwards.
     */
    init {
        adjustHolder.apply {
            listener = renderer
            callback = null
            // Runs each posted action immediately on the caller's thread instead of handing it
            // off.
            runner = {
                it()
            }
            syncToListener()
        }
        graphSettingHolder.apply {
            graph = renderer
            // With this dispatcher, GraphSettings.dispatch() makes the graph call at once, then
            // fires its onUpdate listener.
            setDispatcher {
                it()
            }
            applyToGraph()
        }
        renderer.apply {
            setInputSize(width, height)
            setTargetSize(previewWidth, previewHeight)
        }
    }

    override fun addListener(listener: () -> Unit) = renderer.addListener(listener)

    fun runBlock(block: () -> Unit) {
        block()
    }

    fun setLayer(i: Int) {
        renderer.setRotation(i)
    }

    fun release() {
        timeline?.makeCurrent()
        renderer.process(false)
        if (position >= 0) {
            timeline?.seek(position)
        }
        timeline?.destroy()
    }

    fun setTextureFactory(block: (String, Int) -> TextureInput) {
        renderer.setResultFactory(block)
    }

    fun addPlugin(plugin: RenderQueue) {
        plugin.apply {
            setCompletionCallback {
                it()
            }
            setUpdateCallback(null)
            release()
        }
        renderer.addGraph(plugin)
    }

    /**
     * Reuses the stored random seed of GraphSettings; because of the inline dispatcher set in
     * init, the renderer has the new config before this returns, and null comes back when the uri
     * resolves to no filter.
     */
    fun loadFilter(uri: Uri?): FilterConfig? {
        return graphSettingHolder.applyFilter(uri)
    }

    override fun setImage(bitmap: Bitmap?) {
        adjustHolder.setImage(bitmap)
    }

    override fun setEnabled(value: Boolean) {
        adjustHolder.setEnabled(value)
    }

    /**
     * Transform and intensity are stored by GraphSettings; image, enabled and every other effect
     * setter here go to AdjustHolder.
     */
    override fun setTransform(mat: FloatArray) {
        graphSettingHolder.setTransform(mat)
    }

    override fun setIntensity(value: Float) {
        graphSettingHolder.setIntensity(value)
    }

    override fun setBlurCenterY(value: Float) {
        adjustHolder.setBlurCenterY(value)
    }

    override fun setBlurRadius(value: Float) {
        adjustHolder.setBlurRadius(value)
    }

    override fun setFade(value: Float) {
        adjustHolder.setFade(value)
    }

    override fun setTint(value: Float) {
        adjustHolder.setTint(value)
    }

    override fun setHighlights(value: Float) {
        adjustHolder.setHighlights(value)
    }

    override fun setNoise(value: Float) {
        adjustHolder.setNoise(value)
    }

    override fun setRgbShift(value: Float) {
        adjustHolder.setRgbShift(value)
    }

    override fun setBlurCenterX(value: Float) {
        adjustHolder.setBlurCenterX(value)
    }

    override fun setSaturation(value: Float) {
        adjustHolder.setSaturation(value)
    }

    override fun setSharpness(value: Float) {
        adjustHolder.setSharpness(value)
    }

    override fun setBlurIntensity(value: Float) {
        adjustHolder.setBlurIntensity(value)
    }

    override fun setVignette(value: Float) {
        adjustHolder.setVignette(value)
    }

    override fun setTemperature(value: Float) {
        adjustHolder.setTemperature(value)
    }

    override fun setShadows(value: Float) {
        adjustHolder.setShadows(value)
    }

    override fun setContrast(contrast: Float) {
        adjustHolder.setContrast(contrast)
    }

    override fun setGamma(gamma: Float) {
        adjustHolder.setGamma(gamma)
    }

    class Builder : SettingsBuilderBase<Builder>() {
        private var previewHeight: Int? = null
        private var height: Int = 0
        private var previewWidth: Int? = null
        private var width: Int = 0
        private var frameRate: Float = 0f
        private var timeline: RenderSurface? = null

        fun setHeight(height: Int): Builder {
            this.height = height
            return this
        }

        fun setWidth(width: Int): Builder {
            this.width = width
            return this
        }

        fun setPreviewHeight(height: Int): Builder {
            this.previewHeight = height
            return this
        }

        fun setPreviewWidth(width: Int): Builder {
            this.previewWidth = width
            return this
        }

        fun build(): FilterEngine {
            // && binds tighter than ||, so a fresh AdjustHolder is used when enabled and autoStart
            // are both false or when none was set; e.g. enabled=false, autoStart=true with a
            // holder keeps it, while both false discards it.
            val holder = if (
                !isEnabled() && !isAutoStart() ||
                getAdjustHolder() == null
            ) {
                AdjustHolder()
            } else {
                getAdjustHolder()!!
            }
            // Without GraphSettings from the builder a new one is made, which starts with a random
            // seed.
            val settings = getGraphSettings() ?: GraphSettings()
            // Unset preview sizes fall back to the full sizes, e.g. setWidth(1920) with no
            // setPreviewWidth() gives a target width of 1920; unset full sizes stay 0.
            return FilterEngine(
                getSource(),
                previewWidth ?: width,
                previewHeight ?: height,
                width,
                height,
                holder,
                settings,
                isEnabled(),
                isAutoStart(),
                frameRate,
                timeline
            )
        }
    }
}
