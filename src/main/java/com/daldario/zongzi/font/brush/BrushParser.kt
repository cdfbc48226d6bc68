/*
 * Turns a brush string into a Brush. The first character picks the form: a solid color or a linear
 * gradient. Any text that fails to parse becomes the shared InvalidBrush rather than an exception.
 * Color errors are logged and reported on the way. Each returned brush keeps the string as given.
 */
package com.daldario.zongzi.font.brush

import android.graphics.Color
import com.daldario.zongzi.util.report
import timber.log.Timber

object BrushParser {

    // Gradient form: ${#color:pos,...}:{x0,y0,x1,y1}, positions and coordinates in thousandths
    private val PATTERN_GRADIENT = "^\\$\\{((?:#[0-9a-fA-F]+:[0-9]+,?)+)\\}:\\{([0-9]+,[0-9]+,[0-9]+,[0-9]+)\\}$".toRegex()
    private val PATTERN_STOP = "(?:(#[0-9a-fA-F]+):([0-9]+),?)".toRegex()

    /**
     * A null or empty string gives null here and falls to InvalidBrush, as does any other leading
     * character.
     */
    fun parse(s: String?): Brush {
        return when (s?.firstOrNull()) {
            '#' -> parseSolid(s!!)
            '$' -> parseGradient(s!!)
            else -> InvalidBrush
        }
    }

    private fun parseGradient(s: String): Brush {
        // Spaces are removed first, so the spaced text GradientBrush.toString writes parses again.
        // An example is "${#ff0000:0, #0000ff:1000}:{0, 0, 1000, 0}".
        val matchResult = PATTERN_GRADIENT.find(s.replace(" ", "")) ?: return InvalidBrush
        val groups = matchResult.groupValues
        if (groups.size != 3) {
            return InvalidBrush
        }

        val coordinates = groups[2].split(",")
        if (coordinates.size != 4) {
            return InvalidBrush
        }

        // Each coordinate is read as thousandths: "500" becomes 0.5f.
        val startX = coordinates[0].toFloatOrNull()?.div(1000f) ?: return InvalidBrush
        val startY = coordinates[1].toFloatOrNull()?.div(1000f) ?: return InvalidBrush
        val endX = coordinates[2].toFloatOrNull()?.div(1000f) ?: return InvalidBrush
        val endY = coordinates[3].toFloatOrNull()?.div(1000f) ?: return InvalidBrush

        val stops = mutableListOf<GradientBrush.ColorStop>()
        // For group 1 "#ff0000:0,#0000ff:1000" this yields two stops, red at 0f and blue at 1f. A
        // single bad color or number rejects the whole brush.
        for (stopResult in PATTERN_STOP.findAll(groups[1])) {
            if (stopResult.groupValues.size != 3) {
                return InvalidBrush
            }
            val stop = parseColor(stopResult.groupValues[1]) ?: return InvalidBrush
            val position = stopResult.groupValues[2].toFloatOrNull()?.div(1000f) ?: return InvalidBrush
            stops += GradientBrush.ColorStop(stop, position)
        }

        return GradientBrush(
            GradientBrush.Point(startX, startY),
            GradientBrush.Point(endX, endY),
            s,
            *stops.toTypedArray()
        )
    }

    private fun parseSolid(s: String): Brush {
        val color = parseColor(s) ?: return InvalidBrush
        return SolidBrush(color, s)
    }

    /**
     * The regexes accept any count of hex digits. Color.parseColor throws IllegalArgumentException
     * for forms it does not know, such as "#fff". That case is logged, reported and turned into
     * null, which makes the caller return InvalidBrush.
     */
    private fun parseColor(s: String?): Int? {
        return try {
            s?.let { Color.parseColor(it) }
        } catch (e: IllegalArgumentException) {
            Timber.e(e)
            e.report()
            null
        }
    }
}
