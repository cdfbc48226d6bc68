/*
 * Checks that coverScale crops a non-square bitmap to its centre square and scales that square to
 * the given side.
 */
package com.daldario.zongzi.util

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverScaleTest {
    @Test
    fun `coverScale crops the centre to a square of the given size`() {
        // 200×100: red | green (the middle 100×100) | blue
        val frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 100) {
            frame.setPixel(x, y, if (x < 50) Color.RED else if (x < 150) Color.GREEN else Color.BLUE)
        }
        // The 100×100 green centre scaled to 50 gives a 50×50 thumbnail. The sample points stay at
        // least a pixel in from each edge, so filtering at the red and blue borders cannot tint
        // them.
        val thumbnail = frame.coverScale(50)
        assertEquals(50 to 50, thumbnail.width to thumbnail.height)
        for (x in listOf(1, 25, 48)) for (y in listOf(1, 25, 48)) {
            assertEquals("($x, $y)", Color.GREEN, thumbnail.getPixel(x, y))
        }
    }
}
