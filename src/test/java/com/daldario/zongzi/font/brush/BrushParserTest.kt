/*
 * Checks BrushParser.parse. A "#aarrggbb" string gives a SolidBrush. A "${colour:position, …}:{x0,
 * y0, x1, y1}" string gives a GradientBrush whose numbers are thousandths, so 500 becomes 0.5f and
 * 1000 becomes 1f. Any other input, including null, gives the InvalidBrush object.
 */
package com.daldario.zongzi.font.brush

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrushParserTest {
    @Test
    fun `solid and gradient brushes parse, anything else is invalid`() {
        assertEquals(0x80FF0000.toInt(), (BrushParser.parse("#80ff0000") as SolidBrush).color)
        // The \$ escape keeps the "$" as a literal first character of the string.
        val gradient = BrushParser.parse("\${#ff000000:0, #ffffffff:1000}:{500, 0, 500, 1000}") as GradientBrush
        assertArrayEquals(intArrayOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt()), gradient.colors)
        assertArrayEquals(floatArrayOf(0f, 1f), gradient.positions, 0f)
        assertEquals(0.5f, gradient.startX, 0f)
        assertEquals(1f, gradient.endY, 0f)
        assertSame(InvalidBrush, BrushParser.parse("#zz"))
        assertSame(InvalidBrush, BrushParser.parse("red"))
        assertSame(InvalidBrush, BrushParser.parse(null))
    }

    @Test
    fun `solid brushes a little apart in color are one key`() {
        // Two colours one step apart in a single channel end up as one element of the set, so
        // solid brushes treat them as equal keys.
        assertEquals(1, hashSetOf(BrushParser.parse("#ff0a0a0a"), BrushParser.parse("#ff0b0a0a")).size)
    }

    @Test
    fun `a gradient written out parses back the same`() {
        // toString is expected to write the gradient in the same syntax, so parsing that text
        // gives back the same colours and positions.
        val gradient = BrushParser.parse("\${#ff112233:250,#ff445566:750}:{0,0,1000,1000}") as GradientBrush
        val again = BrushParser.parse(gradient.toString())
        assertTrue(again is GradientBrush)
        assertArrayEquals(gradient.colors, (again as GradientBrush).colors)
        assertArrayEquals(gradient.positions, again.positions, 0f)
    }
}
