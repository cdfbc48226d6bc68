/*
 * Checks that FrameRenderer.setTimeline replaces what renderFrame draws. A 320×180 frame rendered
 * at 100 ms has drawn pixels while a one-clip timeline is set, and none once an empty timeline
 * replaces it.
 */
package com.daldario.zongzi.bubble.render

import com.daldario.zongzi.entity.element.TextElement
import com.daldario.zongzi.entity.element.TextStyles
import com.daldario.zongzi.gson.GsonProvider
import com.daldario.zongzi.timeline.Clip
import com.daldario.zongzi.timeline.Timeline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FrameRendererTest {
    @Test
    fun `a new timeline is drawn at a time the old one drew`() {
        val renderer = FrameRenderer(RuntimeEnvironment.getApplication(), 320, 180)
        // Counts the non-zero ARGB pixels, that is, everything the renderer painted onto the
        // cleared bitmap.
        fun drawnPixels() = renderer.renderFrame(100).let { bitmap ->
            IntArray(320 * 180).also { bitmap.getPixels(it, 0, 320, 0, 0, 320, 180) }.count { it != 0 }
        }
        val gson = GsonProvider.createGson()
        // The Gson round trip gives a new TextElement carrying style 0's fields, so the apply
        // below edits only this copy.
        val hello = gson.fromJson(gson.toJson(TextStyles.getStyle(0)), TextElement::class.java).apply {
            text = "Hello"; originalStyle = "1"; centerX = 500; centerY = 500
        }
        renderer.setTimeline(Timeline(1, listOf(Clip(0, 0, 900, hello))))
        assertTrue(drawnPixels() > 0)

        // The frame is rendered at the same 100 ms as before, so any pixels left over could only
        // come from the old timeline.
        renderer.setTimeline(Timeline(1, emptyList()))
        assertEquals(0, drawnPixels())
    }
}
