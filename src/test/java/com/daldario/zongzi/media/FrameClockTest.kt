package com.daldario.zongzi.media

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The encoder's frame clock: each source frame is released onto it before (releaseUntil) and after (releaseBuffer)
 * it reaches the surface; every clock frame is drawn once, in order, with the source frame nearest to it.
 */
class FrameClockTest {
    /** The clock frames drawn (ms) with the source frame then on the surface (ms). */
    private fun release(clockFps: Double, sourceMs: List<Long>, endMs: Long): List<Pair<Long, Long>> {
        val clock = FrameClock(clockFps)
        val drawn = mutableListOf<Pair<Long, Long>>()
        var shown = -1L
        for (t in sourceMs) {
            clock.releaseUntil(t * 1_000_000) { drawn += clock.currentNano / 1_000_000 to shown }
            shown = t
            clock.releaseBuffer(t * 1_000_000) { drawn += clock.currentNano / 1_000_000 to shown }
        }
        clock.advanceUntil(endMs * 1_000_000) { drawn += clock.currentNano / 1_000_000 to shown }
        return drawn
    }

    @Test
    fun `a source at the clock's rate gives each frame once`() {
        assertEquals(listOf(0L to 0L, 40L to 40L, 80L to 80L, 120L to 120L), release(25.0, listOf(0, 40, 80, 120), 120))
    }

    @Test
    fun `a faster source drops frames and a slower one repeats them`() {
        assertEquals(listOf(0L to 0L, 40L to 40L, 80L to 80L), release(25.0, listOf(0, 20, 40, 60, 80), 80))
        assertEquals(listOf(0L to 0L, 40L to 0L, 80L to 100L, 120L to 100L, 160L to 200L, 200L to 200L), release(25.0, listOf(0, 100, 200), 200))
    }

    @Test
    fun `a first frame later than 0 starts the clock at its time, and the end is drawn with the last frame`() {
        assertEquals(listOf(2000L to 2000L, 2040L to 2040L, 2080L to 2040L, 2120L to 2040L), release(25.0, listOf(2000, 2040), 2120))
    }
}
