/*
 * Checks that DynamicProgressView, given a range and then a progress before it has ever drawn,
 * fills its bar up to the progress's share of its width. The recording canvas keeps the right edge
 * of the last drawRect call.
 */
package com.daldario.zongzi.ui.widget

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DynamicProgressViewTest {
    @Test
    fun `a progress set right after the range, before the first draw, fills the bar up to it`() {
        val bar = DynamicProgressView(Robolectric.buildActivity(Activity::class.java).setup().get(), null)
        // The view is laid out 500 px wide without a parent so its width is known; the 300 ms idle
        // lets posted or timed work run before the draw.
        bar.layout(0, 0, 500, 10)
        bar.setRange(0, 100)
        bar.setProgress(40)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

        var filled = -1f
        bar.draw(object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                filled = right
            }
        })
        // 40 of the range 0..100 on 500 px gives 200, within half a pixel.
        assertEquals(200f, filled, 0.5f)
    }
}
