package com.daldario.zongzi.font.brush

import android.graphics.Color
import com.daldario.zongzi.util.toHexColor
import kotlin.math.abs

class SolidBrush(val color: Int, raw: String?) : Brush(BrushType.SOLID, raw) {

    companion object ColorMatcher {
        init {
            SolidBrush(Color.WHITE, "#ffffffff")
        }

        // Colors count as equal when every RGB channel differs by less than 3
        fun matches(a: SolidBrush?, b: SolidBrush?): Boolean {
            // Two absent brushes match, but a brush never matches an absent one.
            if (a == null && b == null) return true
            if (a == null || b == null) return false

            val color1 = a.color
            val color2 = b.color

            // Alpha is ignored: 0xFF0A0A0A and 0x800C0C0C match because each channel differs by 2.
            return abs(Color.red(color1) - Color.red(color2)) < 3 &&
                    abs(Color.green(color1) - Color.green(color2)) < 3 &&
                    abs(Color.blue(color1) - Color.blue(color2)) < 3
        }
    }

    override fun equals(other: Any?): Boolean {
        // A null argument goes through matches and yields false. Other non-brush objects compare
        // by string form.
        if (other == null || other is SolidBrush) {
            return matches(this, other as? SolidBrush)
        }
        return super.equals(other)
    }

    // Equal brushes may differ in their colors (see matches), so the hash leaves the color out.
    override fun hashCode(): Int {
        return BrushType.SOLID.hashCode()
    }

    override fun toString() = color.toHexColor()
}
