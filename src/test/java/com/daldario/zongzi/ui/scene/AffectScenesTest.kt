/*
 * Drives the filter and border scenes inside a Robolectric activity against a recording
 * PlaybackControl, tapping list rows and checking what reaches the engine and what is stored on
 * the Asset. Package loads finish off the main thread, so each step pumps the main looper through
 * idle, polling a condition between short sleeps. The chosen filter's id lands in the asset's
 * thumbnailOrNull and its intensity in speed, while the border's id lands in mimeType. Filter
 * scenes get their engine and asset before they are attached and laid out; the border scene gets
 * them after.
 */
package com.daldario.zongzi.ui.scene

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.io.File
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.affect.AffectItem
import com.daldario.zongzi.affect.AffectManager
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.ui.affect.FilterAdjustView
import com.daldario.zongzi.ui.video.PlaybackControl
import com.daldario.zongzi.ui.widget.SeekBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AffectScenesTest {
    /** Records what the scenes drive on the preview. */
    class Engine : PlaybackControl {
        val calls = mutableListOf<String>()
        override fun play() { calls += "play" }
        override fun pause() { calls += "pause" }
        override fun setAffect(affect: AffectItem) { calls += "border ${affect.id}" }
        override fun previewAffect(affect: AffectItem) { calls += "filter ${affect.id}" }
        override fun setIntensity(intensity: Float) { calls += "intensity $intensity" }
    }

    /**
     * JUnit creates a new test instance per test method, so each test starts with its own activity
     * and an empty call log.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = Engine()

    /** The edit screen binds its asset before the scene's first layout; [before] runs there. */
    private fun <T : ViewGroup> scene(layout: Int, before: T.() -> Unit = {}): T {
        // Because T is erased, this cast checks only that the inflated root is a ViewGroup.
        @Suppress("UNCHECKED_CAST")
        val scene = (activity.layoutInflater.inflate(layout, null) as T).apply(before)
        activity.setContentView(scene)
        // setContentView attaches the scene so it gets its first layout; idle then runs that and
        // whatever work it posts.
        idle()
        return scene
    }

    /** Lets the package loads (io thread, then main thread) finish. */
    private fun idle(until: () -> Boolean = { true }) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
        }
    }

    private fun tap(list: RecyclerView, position: Int) {
        lay(list)
        // View holders exist only after a layout pass, which is why lay runs first; the non-null
        // assertion fails if the position was not bound.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun lay(list: RecyclerView) {
        // The list is exactly 720 wide and at most 1280 tall, so the RecyclerView binds rows for
        // the low positions the tests tap.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 720, list.measuredHeight)
    }

    /** The filter scene as the edit screen sets it up: engine, adjust view callback and asset. */
    private fun filterScene(asset: Asset) = scene<FilterScene>(R.layout.scene_filter) {
        // The qualified this is needed because FilterScene has its own engine property, which
        // would otherwise shadow the test's.
        engine = this@AffectScenesTest.engine
        adjustViewCallback = object : FilterScene.AdjustViewCallback {
            override fun onShown() {}
            override fun onHidden() {}
        }
        // The asset is bound inside before, so it is present before the scene's first layout.
        bindVideoElement(asset)
    }

    /**
     * Only the scene's direct children are searched; null means the adjust view is not showing.
     */
    private fun FilterScene.adjust() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<FilterAdjustView>().firstOrNull()

    @Test
    fun `a filter is previewed and saved, its intensity slid and kept, no filter clears both`() {
        val asset = Asset("p")
        val scene = filterScene(asset)
        val list = scene.findViewById<RecyclerView>(R.id.filterContainer)

        // A first tap on position 2 previews filter 2 and saves its id. The intensity starts at
        // 100, the item's maximum, and is kept in speed.
        tap(list, 2)
        idle { asset.thumbnailOrNull != null }
        assertEquals("2", asset.thumbnailOrNull)
        assertEquals(100f, asset.speed)
        assertEquals(listOf("filter 2", "intensity 100.0"), engine.calls.takeLast(2))

        // Tapping the already chosen row again opens the adjust view instead of choosing the
        // filter anew.
        tap(list, 2)
        val adjust = scene.adjust()!!
        assertEquals(100, adjust.progress)
        // The seek bar's callback is called directly with 50; confirm then writes 50 to speed and
        // sends it to the engine.
        adjust.findViewById<SeekBarView>(R.id.seekBarView).callback!!.onProgressChanged(50)
        adjust.findViewById<View>(R.id.confirm).performClick()
        assertEquals(50f, asset.speed)
        assertEquals("intensity 50.0", engine.calls.last())

        // Position 0 means no filter, so both the stored id and the intensity go back to null.
        tap(list, 0)
        assertNull(asset.thumbnailOrNull)
        assertNull(asset.speed)
    }

    @Test
    fun `the slider's track, narrower than the screen, maps its middle to half and its end to the full intensity`() {
        val scene = filterScene(Asset("p"))
        val list = scene.findViewById<RecyclerView>(R.id.filterContainer)
        tap(list, 2)
        tap(list, 2)
        val bar = scene.adjust()!!.findViewById<SeekBarView>(R.id.seekBarView)
        // The bar must be laid out and narrower than the display, so the mapping below is measured
        // against the bar's own width, not the screen's.
        assertTrue(bar.width in 1 until activity.resources.displayMetrics.widthPixels)
        val slid = mutableListOf<Int>()
        bar.callback = object : SeekBarView.OnProgressChangeListener {
            override fun onProgressChanged(progress: Int) { slid += progress }
        }
        // The listener is replaced so that only these two touches are recorded. A down and up at
        // half the width must give 50, and at the full width must give 100.
        for (x in listOf(bar.width / 2f, bar.width.toFloat())) {
            val t = SystemClock.uptimeMillis()
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.height / 2f, 0))
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, bar.height / 2f, 0))
        }
        assertEquals(listOf(50, 100), slid)
    }

    @Test
    fun `a border is set and saved, restored on binding, none clears it`() {
        // Unlike the filter scene, this scene is attached and laid out before its engine and asset
        // are set.
        val scene = scene<BorderScene>(R.layout.scene_border)
        val asset = Asset("p")
        scene.engine = engine
        scene.bindVideoElement(asset)
        val list = scene.findViewById<RecyclerView>(R.id.borderContainer)

        tap(list, 1)
        // The border's id is stored in mimeType once its package has loaded.
        idle { asset.mimeType != null }
        assertEquals("1", asset.mimeType)
        assertEquals("border 1", engine.calls.last())

        // A fresh scene bound to the same asset must restore border 1 by itself. The call log is
        // cleared first, so that restore is the only call seen.
        val reopened = scene<BorderScene>(R.layout.scene_border)
        reopened.engine = engine
        engine.calls.clear()
        reopened.bindVideoElement(asset)
        idle { engine.calls.isNotEmpty() }
        assertEquals(listOf("border 1"), engine.calls)

        // Position 0 means no border and clears the stored id.
        tap(reopened.findViewById(R.id.borderContainer), 0)
        assertNull(asset.mimeType)
    }

    @Test
    fun `the intensity is seeded from the asset, else from the item's maximum`() {
        // A stored speed of 30 seeds the slider at 30; with no stored speed it starts at 100, the
        // item's maximum.
        for ((speed, shown) in listOf(30f to 30, null to 100)) {
            // With filter 2 already stored through assignThumbnail, a single tap on its row opens
            // the adjust view.
            val scene = filterScene(Asset("p").apply { assignThumbnail("2"); assignSpeed(speed) })
            tap(scene.findViewById(R.id.filterContainer), 2)
            assertEquals(shown, scene.adjust()!!.progress)
        }
    }

    @Test
    fun `a slower earlier load does not override a newer choice`() {
        val asset = Asset("p")
        val scene = filterScene(asset)
        val list = scene.findViewById<RecyclerView>(R.id.filterContainer)

        // C1's package is still being extracted when C2 is chosen.
        File(AffectManager.filters[0].targetFolder, "1").deleteRecursively()
        // Both clicks happen back to back with no idle in between, so filter 2 is chosen while
        // filter 1's load is still pending.
        lay(list)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idle { asset.thumbnailOrNull != null }
        // The sleep and the final idle give filter 1's slower load time to finish and post. It
        // must neither replace the stored id nor reach the engine.
        Thread.sleep(300)
        idle()
        assertEquals("2", asset.thumbnailOrNull)
        assertFalse(engine.calls.contains("filter 1"))
    }
}
