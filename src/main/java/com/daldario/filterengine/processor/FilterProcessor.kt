/*
 * Renders frames through a replaceable filter stage, an optional tracking chain and an optional
 * renderer. process() reads two flags to pick both the stage's target and a follow-up selector:
 * whether the tracking chain is present and non-identity, and whether a renderer is present with
 * an unmatched viewport aspect. It then applies parameters, size, seed and clock to the stage and
 * attaches the lookup factory, and the selector runs the later passes and keeps the result.
 * Outputs live in a two-slot pool array sized to the viewport target, and graphs stay sorted by
 * index. Methods marked GlThread must run on the constructing thread when debugging is enabled.
 */
package com.daldario.filterengine.processor

import com.daldario.filterengine.EngineConfig
import com.daldario.filterengine.GlThread
import com.daldario.filterengine.api.FilterController
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.layer.Tunable
import com.daldario.filterengine.effect.BitmapParameters
import com.daldario.filterengine.effect.ColorParameters
import com.daldario.filterengine.effect.DualFilterGroup
import com.daldario.filterengine.effect.FilterChain
import com.daldario.filterengine.render.graph.BackgroundPinFilter
import com.daldario.filterengine.processor.graph.EffectParameters
import com.daldario.filterengine.render.graph.EffectRenderer
import com.daldario.filterengine.render.graph.GraphRegistry
import com.daldario.filterengine.proxy.DefaultingInvocationHandler
import com.daldario.filterengine.renderer.FrameRenderer
import com.daldario.filterengine.renderer.Observable
import com.daldario.filterengine.renderer.TextureFilter
import com.daldario.filterengine.renderer.ViewportTracker
import com.daldario.filterengine.texture.FrameBufferPool
import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.ScreenFrameBuffer
import com.daldario.filterengine.texture.TextureInput
import java.lang.reflect.Proxy
import java.util.Calendar

/**
 * Wraps [target] in a dynamic proxy implementing the interface [T].
 */
private inline fun <reified T> wrap(target: Any?): T {
    // Proxy.newProxyInstance accepts only interfaces, so a class type is rejected here first.
    if (!T::class.java.isInterface) {
        throw IllegalArgumentException("Only interface can be wrapped.")
    }
    // The target may be null, as with an absent input or tracking node, and calls still go through
    // DefaultingInvocationHandler.
    return Proxy.newProxyInstance(
        T::class.java.classLoader,
        arrayOf<Class<*>>(T::class.java),
        DefaultingInvocationHandler(target)
    ) as T
}

/**
 * Binds one graph in front of the factory it wraps; fixFactory nests these, so each inactive graph
 * adds one layer.
 */
private class ChainedProvider(
    private val tunable: Tunable,
    private val next: (String, Int) -> TextureInput
) {
    fun provide(id: String, index: Int): TextureInput {
        return tunable.bind(next)
    }
}

/**
 * Orders graphs by ascending index for insertSorted. A new graph goes before the first element
 * with a larger index, so equal indices keep insertion order. Example: indices [1, 3] plus 2 give
 * [1, 2, 3], and plus 3 give [1, 3, 3].
 */
private class GraphOrderPredicate(val tunable: Tunable) {
    fun isOrderedBefore(other: Tunable): Boolean {
        return tunable.index < other.index
    }
}

/**
 * Only Builder creates instances. Color and bitmap parameter calls go to proxies around the input
 * and tracking nodes. Listener calls go to the viewport tracker, and effect parameter calls go to
 * the effect renderer.
 */
class FilterProcessor private constructor(
    private val renderer: FrameRenderer?,
    private val inputNode: DualFilterGroup?,
    private val trackingNode: FilterChain?,
    private val viewport: ViewportTracker,
    private val parameters: EffectRenderer,
    private val frameRate: Float
) : ExtendedAdjustments,
    ColorParameters by wrap<ColorParameters>(inputNode),
    BitmapParameters by wrap<BitmapParameters>(trackingNode),
    Observable by viewport,
    EffectParameters by parameters {

    private var randomSeed = 0f

    private var stageOverride: FilterController? = null

    /**
     * BackgroundPinFilter is the fallback stage. setConfig(null) and clear() restore it,
     * destroying a replaced stage first.
     */
    private var defaultStage: FilterController = BackgroundPinFilter.INSTANCE
    /**
     * A non-null stageOverride wins over defaultStage. reset() resets both, but clear() and
     * setConfig touch only defaultStage.
     */
    private val currentStage: FilterController
        get() {
            return stageOverride ?: defaultStage
        }

    /**
     * Captured at construction, so the building thread counts as the GL thread for assertGlThread.
     */
    private val glThread = Thread.currentThread()

    /**
     * With a null or identity tracking chain, the stage renders into slot 1 or the screen instead
     * of slot 0.
     */
    private val isTrackingActive: Boolean
        get() {
            return trackingNode != null && !trackingNode.isIdentity
        }

    /**
     * True only with a renderer and an unmatched viewport aspect. Together with requireResult, it
     * decides whether a pooled buffer is used at all.
     */
    private val isRenderable: Boolean
        get() {
            return !viewport.isAspectMatched && renderer != null
        }

    /**
     * Slot 0 receives the stage output when tracking runs. Slot 1 holds the final frame that the
     * renderer draws and process() may keep. Slots are created lazily by outputAt and kept after
     * reset().
     */
    private var outputs: Array<FrameBufferPool?> = Array(2) { null }

    /**
     * Null means the stage gets no lookup factory at all.
     */
    private var resultFactory: ((String, Int) -> TextureInput)? = null

    /**
     * Graphs added through addGraph, sorted by index and without inputNode; graphs is rebuilt from
     * this list on every add.
     */
    private val pendingGraphs = mutableListOf<Tunable>()

    /**
     * The graph list starts with only inputNode. Gradient size follows every viewport change.
     */
    private val graphs = mutableListOf<Tunable?>(inputNode).also {
        // width and height are read when the listener fires, so they are the target size after the
        // change.
        viewport.addListener {
            parameters.setGradientSize(width, height)
        }
    }

    /**
     * Gives the stage its frame index and multiplies fixed-rate time; both counters restart in
     * resetTiming.
     */
    private var frameCount = 0L
    private var startTime = 0L

    private val width: Int
        get() {
            return viewport.targetWidth
        }
    private val height: Int
        get() {
            return viewport.targetHeight
        }
    private val outputWidth: Int
        get() {
            return viewport.outputWidth
        }

    private val outputHeight: Int
        get() {
            return viewport.outputHeight
        }

    fun setInputSize(width: Int, height: Int) {
        viewport.setInputSize(width, height)
    }

    fun setRotation(rotation: Int) {
        viewport.setRotation(rotation)
    }

    fun setTargetSize(width: Int, height: Int) {
        viewport.setTargetSize(width, height)
    }

    fun getRotation(): Int = viewport.rotation

    /**
     * A non-null config builds a new stage from the registry. The registry is given the current
     * stage and a flag that is true below 0.001 fps, the same test updateTime uses for wall-clock
     * time. Either way the seed is kept and timing restarts at frame 0.
     */
    override fun setConfig(filter: FilterConfig?, randomSeed: Float) {
        if (filter == null) {
            if (defaultStage !is BackgroundPinFilter) {
                defaultStage.reset()
                defaultStage = BackgroundPinFilter.INSTANCE
            }
        } else {
            defaultStage = GraphRegistry.createFilter(filter, defaultStage, frameRate < 0.001f)
        }
        this.randomSeed = randomSeed
        resetTiming()
    }

    /**
     * process() clears lastOutput, so it later reflects only factory calls made since that frame
     * began.
     */
    fun setResultFactory(factory: (String, Int) -> TextureInput) {
        // Remember the last texture handed out by the caller's factory.
        resultFactory = { id, index ->
            val texture = factory(id, index)
            lastOutput = texture
            texture
        }
    }

    @GlThread
    fun addGraph(tunable: Tunable) {
        assertGlThread()
        // The new graph lands after any pending graphs with the same index.
        insertSorted(pendingGraphs, tunable, GraphOrderPredicate(tunable)::isOrderedBefore)
        graphs.clear()
        graphs.addAll(pendingGraphs)
        // inputNode goes before the first graph with a larger index, counting null as index 0. A
        // null inputNode is still inserted as a null entry, which fixFactory skips. Example:
        // pending [0, 2] and an inputNode with index 1 give [0, input, 2].
        insertSorted(graphs, inputNode) { (inputNode?.index ?: 0) < (it?.index ?: 0) }
    }

    // Inserts before the first element matching the predicate, or appends if none matches.
    private fun <T> insertSorted(list: MutableList<T>, item: T, action: (T) -> Boolean) {
        val index = list.indexOfFirst { action(it) }

        if (index < 0) {
            list.add(item)
        } else {
            list.add(index, item)
        }
    }

    private fun resetTiming() {
        frameCount = 0L
        startTime = System.currentTimeMillis()
    }

    /**
     * Tears down renderer, stages, nodes, pools and parameters before onReset. Stage choice, seed,
     * timing and graph order survive; only clear() or setConfig(null) return to
     * BackgroundPinFilter.
     */
    @GlThread
    fun reset(onReset: (() -> Unit)?) {
        assertGlThread()
        renderer?.destroy()
        defaultStage.reset()
        stageOverride?.reset()
        inputNode?.refresh()
        trackingNode?.reset()

        // Pools stay in their slots after release, and outputAt later resizes and returns the same
        // objects.
        for (framePool in outputs) {
            framePool?.release()
        }

        parameters.release()

        // Only added graphs are refreshed here; inputNode was refreshed above.
        pendingGraphs.forEach {
            it.refresh()
        }
        onReset?.invoke()
    }

    /**
     * Size and seed go in before updateTime, which increments frameCount, so each call advances
     * the frame index by one.
     */
    private fun applyFrame() {
        parameters.applyTo(currentStage)
        currentStage.setSize(width, height)
        currentStage.setRandomSeed(randomSeed)
        updateTime()
    }

    var lastOutput: TextureInput? = null
        private set

    private var lastResult: FrameBufferPool? = null
    private var frameListener: ((RenderTarget) -> Unit)? = null

    private val calendar: Calendar = Calendar.getInstance()

    // Uses wall-clock time when no frame rate is set, otherwise time derived from the frame count.
    private fun updateTime() {
        // A frameRate of 0 or below selects the wall clock. Otherwise, at 30 fps and frameCount 3
        // the time is startTime + 100 ms, independent of real processing speed.
        val time = if (frameRate < 0.001) {
            System.currentTimeMillis()
        } else {
            (1000f / frameRate * frameCount).toInt() + startTime
        }
        calendar.timeInMillis = time
        // Calendar months are zero-based and passed as is. DAY_OF_WEEK minus 1 maps Sunday to 0
        // through Saturday to 6.
        currentStage.setDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE),
            calendar.get(Calendar.DAY_OF_WEEK) - 1
        )
        currentStage.setTime(
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND),
            calendar.get(Calendar.MILLISECOND)
        )
        // The timestamp is seconds since the epoch, and render time is seconds since startTime.
        // The frame index is read before the increment, so the first frame after resetTiming is 0.
        currentStage.setTimestamp(calendar.timeInMillis / 1000f)
        currentStage.setRenderTime((calendar.timeInMillis - startTime) / 1000f)
        currentStage.setFrameIndex(frameCount)
        frameCount++
    }

    /**
     * Wraps the result factory once per non-null graph whose isActive is false, in list order, so
     * the last such graph is outermost. Returns null without a result factory, even when graphs
     * exist.
     */
    private val fixFactory: ((String, Int) -> TextureInput)?
        get() {
            var factory = resultFactory ?: return null
            graphs.forEach {
                if (it == null || it.isActive) {
                    return@forEach
                }
                factory = ChainedProvider(it, factory)::provide
            }
            return factory
        }

    /**
     * Unlike setConfig(null), this checks the GL thread and keeps randomSeed.
     */
    @GlThread
    override fun clear() {
        assertGlThread()
        if (defaultStage !is BackgroundPinFilter) {
            defaultStage.reset()
            defaultStage = BackgroundPinFilter.INSTANCE
        }
        resetTiming()
    }

    /**
     * Resizes on every call, so a target size change takes effect on the next frame.
     */
    private fun outputAt(slot: Int): FrameBufferPool {
        val frameBuffer = (outputs[slot] ?: FrameBufferPool().also {
            outputs[slot] = it
        })
        frameBuffer.ensureSize(width, height)
        return frameBuffer
    }

    /**
     * Selector and target are chosen before rendering from the same flags. With tracking on, the
     * stage renders to slot 0, then tracking renders to slot 1 and the renderer draws, or tracking
     * goes straight to screen when nothing needs a buffer. With tracking off, the stage renders to
     * slot 1 and the renderer draws, or the stage renders straight to screen.
     */
    @GlThread
    fun process(requireResult: Boolean) {
        assertGlThread()
        lastOutput = null

        val allocationPolicy = selectOutput(requireResult)
        val output = selectTarget(requireResult)
        if (frameListener != null) {
            frameListener!!.invoke(output)
        } else {
            applyFrame()
            val factory = fixFactory
            currentStage.attachLookup(factory, output)
        }
        // Slot 1 when requireResult is true, and null otherwise.
        lastResult = allocationPolicy.invoke(requireResult)
    }

    /**
     * Both getters return the same pool from the last process(), seen as a target or as a texture.
     */
    fun getOutput(): RenderTarget? {
        return lastResult
    }

    fun getOutputFrame(): TextureInput? {
        return lastResult
    }

    private fun selectOutput(requireResult: Boolean): (Boolean) -> FrameBufferPool? {
        return if (isTrackingActive) {
            if (!isRenderable && !requireResult) discardSelector else resultSelector
        } else {
            if (!isRenderable && !requireResult) emptySelector else outputSelector
        }
    }

    private fun selectTarget(requireResult: Boolean): RenderTarget {
        val output: RenderTarget = when {
            isTrackingActive -> outputAt(0)
            // Without tracking and with no pooled copy needed, the stage draws straight to a
            // screen buffer of output size.
            !isRenderable && !requireResult -> ScreenFrameBuffer(outputWidth, outputHeight)
            else -> outputAt(1)
        }
        return output
    }

    private val emptySelector: (Boolean) -> FrameBufferPool? = { null }

    // Runs the tracking pass into the second buffer, then renders it.
    private val resultSelector: (Boolean) -> FrameBufferPool? = { requireResult: Boolean ->
        val source = outputAt(0)
        val result = outputAt(1)
        trackingNode?.render(source.get(0), result)
        renderer?.draw(
            result.get(0),
            outputWidth,
            outputHeight,
            width,
            height,
            getRotation()
        )
        if (requireResult) result else null
    }

    /**
     * Used without tracking; the stage already rendered into slot 1, so only the draw remains.
     */
    private val outputSelector: (Boolean) -> FrameBufferPool? = { requireResult: Boolean ->
        val result = outputAt(1)
        renderer?.draw(
            result.get(0),
            outputWidth,
            outputHeight,
            width,
            height,
            getRotation()
        )
        if (requireResult) result else null
    }

    // Runs the tracking pass straight to the screen.
    private val discardSelector: (Boolean) -> FrameBufferPool? = {
        val render = outputAt(0)
        trackingNode?.render(render.get(0), ScreenFrameBuffer(outputWidth, outputHeight))
        null
    }

    private fun assertGlThread() {
        // The thread comparison runs only when EngineConfig.debugEnabled is set.
        if (EngineConfig.debugEnabled && glThread != Thread.currentThread()) {
            throw IllegalStateException("Not running in gl thread")
        }
    }

    /**
     * Defaults are input and tracking nodes on, no stage renderer and frameRate 0, which selects
     * wall-clock time.
     */
    class Builder {
        private var useStage = false
        private var useTracking = true
        private var useInput = true
        private var renderer: FrameRenderer? = null
        private var frameRate: Float = 0f

        fun setUseStage(value: Boolean): Builder {
            this.useStage = value
            return this
        }

        fun setUseTracker(value: Boolean): Builder {
            this.useTracking = value
            return this
        }

        @Suppress("unused")
        fun setUseInput(value: Boolean): Builder {
            this.useInput = value
            return this
        }

        fun setRenderer(value: FrameRenderer?): Builder {
            this.renderer = value
            return this
        }

        fun setFrameRate(value: Float): Builder {
            this.frameRate = value
            return this
        }

        /**
         * A renderer from setRenderer wins over useStage, and TextureFilter is made only when none
         * was given. init() runs on whichever renderer is used, including a caller's. Each build
         * creates fresh nodes, a viewport tracker and an effect renderer.
         */
        fun build(): FilterProcessor {
            val inputNode = if (useInput) DualFilterGroup() else null
            val trackingNode = if (useTracking) FilterChain() else null
            val renderer = this.renderer ?: if (useStage)
                TextureFilter()
            else
                null
            renderer?.init()
            return FilterProcessor(
                renderer,
                inputNode,
                trackingNode,
                ViewportTracker(),
                EffectRenderer(),
                frameRate
            )
        }
    }
}
