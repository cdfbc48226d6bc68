/*
 * Builds a two-track Timeline from clips given in lane order 1 then 0 and reads them back through
 * its clips property. It then converts the timeline with ClipTrack.fromTimeline and checks that
 * track indices, texts, the lane count and trim ranges all carry over.
 */
package com.daldario.zongzi.timeline

import com.daldario.zongzi.clip.ClipTrack
import com.daldario.zongzi.entity.element.TextElement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    @Test
    fun `clips go through Gson and back into a track`() {
        val timeline = Timeline(2, listOf(
                Clip(1, 100, 900, TextElement().apply { text = "Hi" }),
                Clip(0, 1000, 2500, TextElement().apply { text = "there" })))
        val clips = timeline.clips
        assertEquals(listOf(1, 0), clips.map { it.trackIndex })
        assertEquals(listOf("Hi", "there"), clips.map { it.element.text })

        val track = ClipTrack.fromTimeline(timeline)
        assertEquals(2, track.trackCount)
        // Sorting by start makes the check independent of the order in which fromTimeline stores
        // clips; each lane and trim pair is compared with a Long range in milliseconds.
        assertEquals(listOf(1 to 100L..900L, 0 to 1000L..2500L), track.clips.sortedBy { it.start() }.map { it.lane to it.trim })
    }
}
