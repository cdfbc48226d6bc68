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

/**
 * Holds the last filter and transform state so it can be replayed onto `graph` later with
 * applyToGraph(). Changes made while a dispatcher is set are also forwarded to `graph` as they
 * happen.
 */
class GraphSettings : SimpleRenderer, Cloneable {
    private var translation: PointF? = null
    private var scale: PointF? = null
    private var rotation: Float? = null
    private var pivot: PointF? = null
    private var alpha: Float? = null
    private var onUpdate: (() -> Unit)? = null
    private var dispatcher: ((() -> Unit) -> Unit)? = null

    fun setDispatcher(dispatcher: ((() -> Unit) -> Unit)?) {
        this.dispatcher = dispatcher
    }

    var filter: FilterConfig? = null
        private set
    var graph: GradientRenderer? = null
    private var image: Bitmap? = null
    private var imageInfo: FillMode? = null
    private var time: Long? = null
    private var mode: Int? = null
    private var layers: List<ColorStop>? = null
    private var strength = 0f
    private var matrix: FloatArray? = null
    /**
     * Starts at a random value in [0, 1). It is kept until applyFilter() is given an explicit
     * progress.
     */
    private var progress = Random().nextFloat()

    fun clearGraph() {
        filter = null
        dispatch {
            graph?.clear()
        }
    }

    /**
     * Shallow copy: the array, list and bitmap references are shared with this instance. `graph`,
     * `dispatcher` and `onUpdate` are not carried over.
     */
    public override fun clone(): GraphSettings {
        val copy = GraphSettings()
        copy.filter = filter
        copy.image = image
        copy.imageInfo = imageInfo
        copy.time = time
        copy.mode = mode
        copy.layers = layers
        copy.strength = strength
        copy.matrix = matrix
        copy.progress = progress
        copy.translation = translation
        copy.scale = scale
        copy.rotation = rotation
        copy.pivot = pivot
        copy.alpha = alpha
        return copy
    }

    // Hands the action to the dispatcher, if any, then notifies the update listener.
    private fun dispatch(action: () -> Unit) {
        // Without a dispatcher the action is dropped, but the listener is still notified.
        dispatcher?.invoke { action() }
        onUpdate?.invoke()
    }

    fun setOnUpdate(onUpdate: (() -> Unit)?) {
        this.onUpdate = onUpdate
    }

    fun applyFilter(uri: Uri?, progress: Float): FilterConfig? {
        filter = GraphRegistry.resolveUri(uri)
        filter?.apply {
            // Only the first two elements of each array are used, and arrays shorter than two are
            // ignored. A value the filter does not supply keeps whatever an earlier filter set.
            levels?.let {
                if (it.size > 1) translation = PointF(it[0], it[1])
            }
            points?.let {
                if (it.size > 1) scale = PointF(it[0], it[1])
            }
            endValue?.let {
                rotation = it.toFloat()
            }
            curve?.let {
                if (it.size > 1) pivot = PointF(it[0], it[1])
            }
            startValue?.let {
                alpha = it.toFloat()
            }
        }
        this.progress = progress
        // Snapshot the fields now, so a deferred action applies these values even if the fields
        // change before it runs.
        val offset = translation
        val skew = scale
        val angle = rotation
        val position = pivot
        val alpha = alpha
        val config = filter
        dispatch {
            graph?.setConfig(config, progress)
            offset?.let {
                graph?.setOffset(it.x, it.y)
            }
            skew?.let {
                graph?.setSkew(it.x, it.y)
            }
            angle?.let {
                graph?.setScale(it)
            }
            position?.let {
                graph?.setPosition(it.x, it.y)
            }
            alpha?.let {
                graph?.setAlpha(it)
            }
        }
        return filter
    }

    /**
     * Reuses the stored progress, which is random on a fresh instance.
     */
    fun applyFilter(uri: Uri?): FilterConfig? {
        return applyFilter(uri, progress)
    }

    override fun setTransform(mat: FloatArray) {
        matrix = mat
        dispatch {
            graph?.setTransform(mat)
        }
    }

    override fun setAngle(value: Float) {
        strength = value
        dispatch {
            graph?.setAngle(value)
        }
    }

    /**
     * Applies a snapshot, so fields changed on another thread midway are not mixed into one pass.
     */
    @GlThread
    fun applyToGraph() {
        val settings = clone()
        settings.filter?.let {
            graph?.setConfig(it, settings.progress)
        }
        graph?.setAngle(settings.strength)
        settings.matrix?.let {
            graph?.setTransform(it)
        }
        // An image is sent only together with its fill mode.
        if (settings.image != null && settings.imageInfo != null) {
            settings.image?.let {
                graph?.setOverlay(it, settings.imageInfo!!)
            }
        }
        settings.mode?.let {
            graph?.setSolidColor(it)
        }
        settings.layers?.let {
            graph?.setGradients(it)
        }
        settings.time?.let {
            graph?.setTimestamp(it)
        }
        settings.translation?.let {
            graph?.setOffset(it.x, it.y)
        }
        settings.scale?.let {
            graph?.setSkew(it.x, it.y)
        }
        settings.rotation?.let {
            graph?.setScale(it)
        }
        settings.pivot?.let {
            graph?.setPosition(it.x, it.y)
        }
        settings.alpha?.let {
            graph?.setAlpha(it)
        }
    }
}
