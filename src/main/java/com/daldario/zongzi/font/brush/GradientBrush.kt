/*
 * Describes a linear gradient by start and end points and ordered color stops. It exposes them as
 * the parallel arrays and plain floats a shader would take. Its text form is the same syntax
 * BrushParser reads.
 */
package com.daldario.zongzi.font.brush

import com.daldario.zongzi.util.toHexColor
import kotlin.math.roundToInt

class GradientBrush(private val start: Point, private val end: Point, raw: String?, vararg stops: ColorStop) : Brush(BrushType.GRADIENT, raw) {

    private val stops = stops

    /**
     * Rebuilt on each read in stop order, so colors[i] pairs with positions[i].
     */
    val colors: IntArray
        get() = stops.map { it.color }.toIntArray()

    val positions: FloatArray
        get() = stops.map { it.position }.toFloatArray()

    val startX: Float
        get() = start.x

    val endX: Float
        get() = end.x

    val startY: Float
        get() = start.y

    val endY: Float
        get() = end.y

    /**
     * Writes stops and points back in thousandths. Because Brush equality compares this text,
     * gradients equal after rounding compare equal.
     */
    override fun toString() = "\${${stops.joinToString(", ")}}:{$start, $end}"

    class ColorStop(val color: Int, val position: Float) {
        override fun toString(): String {
            // For example, a position of 0.4567f prints as 457.
            return "${color.toHexColor()}:${(position * 1000).roundToInt()}"
        }
    }

    class Point(val x: Float, val y: Float) {
        override fun toString(): String {
            return "${(x * 1000).roundToInt()}, ${(y * 1000).roundToInt()}"
        }
    }
}
