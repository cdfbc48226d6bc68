/*
 * Checks ClipTrack's placement rules: a minimum length of 500 ms, the first free lane, snapping a
 * move to a neighbour's edge, free ranges around a clip, and insertion bounds between neighbouring
 * clips.
 */
package com.daldario.zongzi.clip

import com.daldario.zongzi.bubble.label.TextLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipTrackTest {
    /**
     * The track has two lanes; JUnit creates a new instance for each test, so each test starts
     * with an empty track.
     */
    private val track = ClipTrack(2)

    @Test
    fun `a clip spans at least 500 ms and takes the first free lane`() {
        // 0..499 spans only 499 ms, just under the 500 ms minimum, so no clip is added.
        assertNull(track.addClip(0L..499L, TextLabel()))
        assertEquals(0, track.addClip(0L..1000L, TextLabel())!!.lane)
        assertEquals(1, track.addClip(500L..1500L, TextLabel())!!.lane)
        // 800..1400 overlaps the clips in both lanes, so there is no lane to place it in.
        assertNull(track.addClip(800L..1400L, TextLabel()))
        assertEquals(0, track.addClip(2000L..2600L, TextLabel())!!.lane)
    }

    @Test
    fun `moves snap to a neighbour's edge and refuse overlaps in their lane`() {
        track.addClip(0L..999L, TextLabel())
        val moving = track.addClip(3000L..4000L, TextLabel())!!
        track.addClip(500L..1500L, TextLabel())
        // The first clip ends at 999, so a move to 1050..2050 snaps back to start at 1000 and
        // keeps its 1000 ms length.
        assertEquals(1000L..2000L, track.tryToMoveHere(moving, 1050L..2050L))
        assertNull(track.tryToMoveHere(moving, 500L..1500L))
        assertNull(track.tryToMoveHere(moving, -10L..990L))
        assertEquals(500L..2999L, track.findFreeRange(track.clips.first { it != moving }, true))
        assertEquals(1000L..3500L, track.findFreeRange(moving, false))
    }

    @Test
    fun `insertion starts after the previous clip and ends before the next`() {
        track.addClip(0L..999L, TextLabel())
        track.addClip(3000L..4000L, TextLabel())
        // Position 1050 lies between the clip ending at 999 and the one starting at 3000, so the
        // insert fills 1000 to 2999.
        assertEquals(1000L to 2999L, track.findInsertTimes(0, 1050, 10_000))
        assertNull(track.findInsertTimes(0, 500, 10_000))
        assertNull(track.findInsertTimes(0, 2700, 10_000))
    }
}
