package com.daldario.zongzi.ui.scene

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.affect.AffectItem
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.ui.affect.FilterAdjustView
import com.daldario.zongzi.ui.video.PlaybackControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine = Engine()

    private fun <T : ViewGroup> scene(layout: Int): T {
        @Suppress("UNCHECKED_CAST")
        val scene = activity.layoutInflater.inflate(layout, null) as T
        activity.setContentView(scene)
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
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 720, list.measuredHeight)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun FilterScene.adjust() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<FilterAdjustView>().firstOrNull()

    @Test
    fun `a border is set and saved, restored on binding, none clears it`() {
        val scene = scene<BorderScene>(R.layout.scene_border)
        val asset = Asset("p")
        scene.engine = engine
        scene.bindVideoElement(asset)
        val list = scene.findViewById<RecyclerView>(R.id.borderContainer)

        tap(list, 1)
        idle { asset.mimeType != null }
        assertEquals("1", asset.mimeType)
        assertEquals("border 1", engine.calls.last())

        val reopened = scene<BorderScene>(R.layout.scene_border)
        reopened.engine = engine
        engine.calls.clear()
        reopened.bindVideoElement(asset)
        idle { engine.calls.isNotEmpty() }
        assertEquals(listOf("border 1"), engine.calls)

        tap(reopened.findViewById(R.id.borderContainer), 0)
        assertNull(asset.mimeType)
    }

}
