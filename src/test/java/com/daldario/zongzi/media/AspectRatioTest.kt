/*
 * Checks AspectRatio.closest, which picks the ratio nearest on a log scale: 1000×1100 lands on
 * 1:1, and 4000×1000, wider than any ratio, on 16:9. fromLabel falls back to 16:9 for an unknown
 * label.
 */
package com.daldario.zongzi.media

import org.junit.Assert.assertEquals
import org.junit.Test

class AspectRatioTest {
    @Test
    fun `the closest ratio is chosen by log distance`() {
        assertEquals(AspectRatio._16_9, AspectRatio.closest(1920, 1080))
        assertEquals(AspectRatio._9_16, AspectRatio.closest(720, 1280))
        assertEquals(AspectRatio._1_1, AspectRatio.closest(1000, 1100))
        assertEquals(AspectRatio._16_9, AspectRatio.closest(4000, 1000))
        assertEquals(AspectRatio._16_9, AspectRatio.fromLabel("unknown"))
    }
}
