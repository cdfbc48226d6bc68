/*
 * Models a rectangle by center, size and angle in degrees, turning about its center. It caches the
 * rotated corners and the inverse rotation. Every property setter goes through ObservableValue and
 * recomputes that cache while autoUpdate is true. After changes made with autoUpdate off, callers
 * must call updateCorners themselves before reading corners or calling contains.
 */
package com.daldario.zongzi.font.shape

import android.graphics.Matrix
import android.graphics.RectF
import com.daldario.zongzi.util.MutablePropertyDelegate
import com.daldario.zongzi.util.ObservableValue
import com.daldario.zongzi.util.intersects

class RotatedRect(centerX: Float, centerY: Float, width: Float, height: Float, angle: Float) : Shape {

    private val centerXProperty = observe(centerX)
    private val centerYProperty = observe(centerY)
    private val widthProperty = observe(width)
    private val heightProperty = observe(height)
    private val angleProperty = observe(angle)

    var centerX by centerXProperty
    var centerY by centerYProperty
    var width by widthProperty
    var height by heightProperty
    var angle by angleProperty

    /**
     * Used by the observe callbacks, so setting autoUpdate to false lets several properties change
     * with one updateCorners call afterwards.
     */
    private var autoUpdating = true
    override val corners = FloatArray(8)
    private val rotation = Matrix()
    private val inverse = Matrix()
    private val bounds = RectF()

    var autoUpdate: Boolean
        get() = autoUpdating
        set(value) {
            autoUpdating = value
        }

    /**
     * This comes after the cache fields so that corners, both matrices and bounds exist before the
     * first computation.
     */
    init {
        updateCorners()
    }

    fun updateCorners() {
        rotation.reset()
        rotation.postRotate(angle, centerX, centerY)

        // This is the unrotated rectangle. contains rotates the query point back into this frame
        // rather than testing the rotated shape.
        bounds.set(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2)

        // The order is (left, bottom), (right, bottom), (left, top), (right, top), with top the
        // smaller y. For center (10, 10), width 4, height 2 and angle 0 this gives [8, 11, 12, 11,
        // 8, 9, 12, 9].
        corners[0] = centerX - width / 2
        corners[1] = centerY + height / 2
        corners[2] = centerX + width / 2
        corners[3] = centerY + height / 2
        corners[4] = centerX - width / 2
        corners[5] = centerY - height / 2
        corners[6] = centerX + width / 2
        corners[7] = centerY - height / 2

        rotation.mapPoints(corners)
        rotation.invert(inverse)
    }

    // Recomputes the geometry whenever a property changes while updates are enabled
    private fun observe(value: Float): MutablePropertyDelegate<Float> {
        return ObservableValue(value) {
            if (autoUpdate) {
                updateCorners()
            }
        }
    }

    /**
     * Take center (0, 0), width 4, height 2 and angle 90. The point (0, 1.5) maps back to (1.5,
     * 0), which lies inside [-2, -1, 2, 1], so the result is true.
     */
    override fun contains(x: Float, y: Float): Boolean {
        val point = floatArrayOf(x, y)
        inverse.mapPoints(point)
        return bounds.contains(point[0], point[1])
    }

    fun intersects(other: Shape): Boolean {
        // The cast makes the compiler pick the Shape extension. Calling intersects on this would
        // resolve to this same member and recurse.
        return (this as Shape).intersects(other)
    }

    /**
     * Builds a zero-size rectangle at the origin.
     */
    constructor() : this(0f, 0f, 0f, 0f, 0f)
}
