/*
 * Keeps filter settings and gesture state for a GradientRenderer and forwards changes to it.
 * Setters and applyFilter() store the value, then pass a graph call to dispatch(), which hands it
 * to the dispatcher and fires onUpdate, so graph calls run wherever the dispatcher runs them.
 * applyToGraph() replays the stored state straight onto graph from a clone, for use once a graph
 * is attached. applyFilter() also pulls cursor and gesture values out of the resolved FilterConfig
 * before dispatching.
 */
package com.daldario.filterengine.engine

import android.graphics.Bitmap
import android.graphics.PointF
import android.net.Uri
import com.daldario.filterengine.GlThread
import com.daldario.filterengine.api.FilterConfig
import com.daldario.filterengine.render.gradient.ColorStop
import com.daldario.filterengine.render.gradient.FillMode
import com.daldario.filterengine.render.graph.GradientRenderer
import com.daldario.filterengine.render.graph.GraphRegistry
import com.daldario.filterengine.render.graph.SimpleRenderer
import java.util.Random

class GraphSettings : SimpleRenderer, Cloneable {
    /**
     * Cursor and gesture fields are filled only from a FilterConfig in applyFilter(), and they
     * keep their values when a later filter lacks them.
     */
    private var cursorPosition: PointF? = null
    private var currentGesturePosition: PointF? = null
    private var currentGestureScale: Float? = null
    private var totalGesturePosition: PointF? = null
    private var totalGestureScale: Float? = null
    private var onUpdate: (() -> Unit)? = null
    /**
     * Receives each graph call wrapped as a lambda and decides where and when it runs.
     */
    private var dispatcher: ((() -> Unit) -> Unit)? = null

    fun setDispatcher(dispatcher: ((() -> Unit) -> Unit)?) {
        this.dispatcher = dispatcher
    }

    /**
     * Last resolved config; clearGraph() sets it to null, as does applyFilter() when the uri
     * resolves to nothing.
     */
    var filter: FilterConfig? = null
        private set
    /**
     * Target of every graph call; while it is null, dispatched and replayed calls do nothing.
     */
    var graph: GradientRenderer? = null
    private var overlay: Bitmap? = null
    private var fillMode: FillMode? = null
    private var time: Long? = null
    private var solidColor: Int? = null
    private var gradients: List<ColorStop>? = null
    /**
     * Sent on every applyToGraph(), so an instance that was never given an intensity pushes 0.
     */
    private var intensity = 0f
    /**
     * Holds the caller's array itself, so later edits to that array show up in the next
     * applyToGraph().
     */
    private var matrix: FloatArray? = null
    /**
     * Starts at a random value in [0, 1). It is kept until applyFilter() is given an explicit
     * randomSeed.
     */
    private var randomSeed = Random().nextFloat()

    /**
     * Only the config is cleared; intensity, transform and gesture state stay stored, and a later
     * applyToGraph() replays them.
     */
    fun clearGraph() {
        filter = null
        dispatch {
            graph?.clear()
        }
    }

    /**
     * Shallow copy: the PointF, matrix, bitmap and list references are shared rather than
     * duplicated, and dispatcher, onUpdate and graph are not copied, so the copy starts detached.
     */
    public override fun clone(): GraphSettings {
        val copy = GraphSettings()
        copy.filter = filter
        copy.overlay = overlay
        copy.fillMode = fillMode
        copy.time = time
        copy.solidColor = solidColor
        copy.gradients = gradients
        copy.intensity = intensity
        copy.matrix = matrix
        copy.randomSeed = randomSeed
        copy.cursorPosition = cursorPosition
        copy.currentGesturePosition = currentGesturePosition
        copy.currentGestureScale = currentGestureScale
        copy.totalGesturePosition = totalGesturePosition
        copy.totalGestureScale = totalGestureScale
        return copy
    }

    // Hands the action to the dispatcher, if any, then notifies the update listener.
    private fun dispatch(action: () -> Unit) {
        // With no dispatcher the action is skipped but onUpdate still fires; the stored field
        // keeps the value for applyToGraph().
        dispatcher?.invoke { action() }
        onUpdate?.invoke()
    }

    fun setOnUpdate(onUpdate: (() -> Unit)?) {
        this.onUpdate = onUpdate
    }

    fun applyFilter(uri: Uri?, randomSeed: Float): FilterConfig? {
        // Inside apply below, cursorPosition and the other gesture names resolve to the
        // FilterConfig's members first, and results are written back through this@GraphSettings.
        filter = GraphRegistry.resolveUri(uri)
        filter?.apply {
            // Values with at least two entries become a PointF, e.g. [0.3, 0.7] gives PointF(0.3,
            // 0.7); a null or one-entry value leaves the previous point in place.
            cursorPosition?.let {
                if (it.size > 1) this@GraphSettings.cursorPosition = PointF(it[0], it[1])
            }
            currentGesturePosition?.let {
                if (it.size > 1) this@GraphSettings.currentGesturePosition = PointF(it[0], it[1])
            }
            currentGestureScale?.let {
                this@GraphSettings.currentGestureScale = it
            }
            totalGesturePosition?.let {
                if (it.size > 1) this@GraphSettings.totalGesturePosition = PointF(it[0], it[1])
            }
            totalGestureScale?.let {
                this@GraphSettings.totalGestureScale = it
            }
        }
        // Stored so that the one-argument applyFilter() and applyToGraph() reuse this seed.
        this.randomSeed = randomSeed
        // Copied to locals so the dispatched lambda sends this call's values even if the
        // dispatcher defers it and the fields change first.
        val cursorPosition = cursorPosition
        val currentGesturePosition = currentGesturePosition
        val currentGestureScale = currentGestureScale
        val totalGesturePosition = totalGesturePosition
        val totalGestureScale = totalGestureScale
        val config = filter
        dispatch {
            // Unlike applyToGraph(), a null config is passed on as well, so a uri that resolves to
            // nothing still reaches the graph.
            graph?.setConfig(config, randomSeed)
            cursorPosition?.let {
                graph?.setCursorPosition(it.x, it.y)
            }
            currentGesturePosition?.let {
                graph?.setCurrentGesturePosition(it.x, it.y)
            }
            currentGestureScale?.let {
                graph?.setCurrentGestureScale(it)
            }
            totalGesturePosition?.let {
                graph?.setTotalGesturePosition(it.x, it.y)
            }
            totalGestureScale?.let {
                graph?.setTotalGestureScale(it)
            }
        }
        return filter
    }

    /**
     * Reuses the stored randomSeed, which is random on a fresh instance.
     */
    fun applyFilter(uri: Uri?): FilterConfig? {
        return applyFilter(uri, randomSeed)
    }

    override fun setTransform(mat: FloatArray) {
        matrix = mat
        dispatch {
            graph?.setTransform(mat)
        }
    }

    override fun setIntensity(value: Float) {
        intensity = value
        dispatch {
            graph?.setIntensity(value)
        }
    }

    /**
     * Calls graph directly rather than through dispatch(), so it uses no dispatcher and fires no
     * onUpdate.
     */
    @GlThread
    fun applyToGraph() {
        // Reading from a clone gives one snapshot of the field references, though the referenced
        // objects themselves are shared.
        val settings = clone()
        // A null config is skipped here, so after clearGraph() no config is sent, while intensity
        // always is.
        settings.filter?.let {
            graph?.setConfig(it, settings.randomSeed)
        }
        graph?.setIntensity(settings.intensity)
        settings.matrix?.let {
            graph?.setTransform(it)
        }
        // An overlay is sent only together with its fill mode.
        if (settings.overlay != null && settings.fillMode != null) {
            settings.overlay?.let {
                graph?.setOverlay(it, settings.fillMode!!)
            }
        }
        settings.solidColor?.let {
            graph?.setSolidColor(it)
        }
        settings.gradients?.let {
            graph?.setGradients(it)
        }
        settings.time?.let {
            graph?.setTimestamp(it)
        }
        settings.cursorPosition?.let {
            graph?.setCursorPosition(it.x, it.y)
        }
        settings.currentGesturePosition?.let {
            graph?.setCurrentGesturePosition(it.x, it.y)
        }
        settings.currentGestureScale?.let {
            graph?.setCurrentGestureScale(it)
        }
        settings.totalGesturePosition?.let {
            graph?.setTotalGesturePosition(it.x, it.y)
        }
        settings.totalGestureScale?.let {
            graph?.setTotalGestureScale(it)
        }
    }
}
