/*
 * Exercises TrackScene bound to a ClipTrack and a 12-second asset, driving its add button,
 * storyboard clip views, trim handles, ruler and editor results with synthetic touches. The
 * initializer attaches the scene, gives it a TemplateView preview and binds the track and asset
 * before any test runs. It then idles the main looper so that work posted during binding runs. The
 * editor is ModificationActivity, started for result with request code 5. Its results come back
 * through onActivityResultHandled as a style id, the content and an apply-to-all flag.
 */
package com.daldario.zongzi.ui.scene

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.daldario.zongzi.R
import com.daldario.zongzi.activity.ModificationActivity
import com.daldario.zongzi.bubble.label.TextLabel
import com.daldario.zongzi.clip.ClipTrack
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.ui.template.TemplateView
import com.daldario.zongzi.ui.track.ruler.TimeRulerView
import com.daldario.zongzi.ui.track.storyboard.ClipView
import com.daldario.zongzi.ui.track.storyboard.StoryBoardView
import com.daldario.zongzi.ui.track.storyboard.TrimHandle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackSceneTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val track = ClipTrack(1)
    private val scene = LayoutInflater.from(activity).inflate(R.layout.scene_track, null) as TrackScene
    private val storyBoard get() = scene.findViewById<StoryBoardView>(R.id.storyBoard)

    init {
        activity.setContentView(scene)
        // The preview is set before binding, so scene.templateView is non-null for the labels and
        // touches every test makes.
        scene.templateView = TemplateView(activity)
        scene.bindTrack(track, Asset().apply {
            // A trim-out of 12_000 gives the bound asset, and so the timeline, a length of 12
            // seconds.
            assignWidth(1280); assignHeight(720); assignTrimOut(12_000); assignPath("/tmp/none.mp4")
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every event is stamped with the current uptime and y = 0; only x varies, which is all the
     * horizontal drags below need.
     */
    private fun touch(view: View, action: Int, x: Float = 0f) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 0f, 0))
    }

    /**
     * The extras follow the shape the editor returns, with the same text as both the original and
     * the displayed content.
     */
    private fun result(styleId: String, text: String, toAll: Boolean) = Intent()
        .putExtra("style_id", styleId).putExtra("original_content", text)
        .putExtra("display_content", text).putExtra("apply_to_all", toAll)

    // Labels on the track are attached to the preview, as the add button's are.
    private fun label(text: String) = TextLabel.create(text).apply { attach(scene.templateView as TemplateView) }

    /**
     * Selection goes through the storyboard's own click handling with no view, as a tap on the
     * clip would.
     */
    private fun select(index: Int) = storyBoard.handleClipClick(null, track.clips[index])

    @Test
    fun `holding the add button grows a clip from the playing position and opens the editor`() {
        val add = scene.findViewById<View>(R.id.addElementButton)
        // The playhead moves to 2000 between down and up, so the held button grows a clip from 0
        // to 2000. Releasing opens the editor with no original content, since the label is new.
        touch(add, MotionEvent.ACTION_DOWN)
        scene.seekTo(2000)
        touch(add, MotionEvent.ACTION_UP)
        assertEquals(listOf(0L..2000L), track.clips.map { it.trim })
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ModificationActivity::class.java.name, started.intent.component!!.className)
        assertEquals(5, started.requestCode)
        assertNull(started.intent.getStringExtra("original_content"))
    }

    @Test
    fun `a touch on the preview while the add button is held keeps the new label`() {
        val add = scene.findViewById<View>(R.id.addElementButton)
        touch(add, MotionEvent.ACTION_DOWN)
        scene.seekTo(2000)
        // The preview's down and up arrive while the add button is still held, and must not
        // discard the label being grown.
        touch(scene.templateView as TemplateView, MotionEvent.ACTION_DOWN)
        touch(scene.templateView as TemplateView, MotionEvent.ACTION_UP)
        touch(add, MotionEvent.ACTION_UP)
        assertEquals(listOf(0L..2000L), track.clips.map { it.trim })
    }

    @Test
    fun `a clip dragged up to its neighbour while the playhead is inside it stops at the neighbour's edge`() {
        track.addClip(0L..999L, label("a"))
        val b = track.addClip(2000L..3000L, label("b"))!!
        track.addClip(5000L..6000L, label("c"))
        // Clip views are children of the storyboard's first child; single fails if b has no view,
        // or more than one.
        val view = (storyBoard.getChildAt(0) as android.view.ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
            .filterIsInstance<ClipView>().single { it.clip === b }
        // millisToPixel turns a time offset into a drag distance, so -960 * px moves b 960 ms
        // earlier.
        val px = storyBoard.millisToPixel
        // Laid out, so a free drag can tell the track from above it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        // Selected, dragged to start 40 ms after a, the playhead 50 ms before a's end.
        select(1)
        scene.seekTo(950)
        touch(view, MotionEvent.ACTION_DOWN)
        touch(view, MotionEvent.ACTION_MOVE, -960 * px)
        touch(view, MotionEvent.ACTION_UP, -960 * px)
        // Unsnapped, b's 2000..3000 would start at 1040. Because the playhead at 950 lies inside
        // a, b snaps flush to a: it starts at 1000, one past a's last millisecond, and keeps its
        // 1000 ms length.
        assertEquals(1000L..2000L, b.trim)

        // Long-pressed and dragged to end 40 ms before c, the playhead 50 ms after c's start.
        scene.seekTo(5050)
        touch(view, MotionEvent.ACTION_DOWN)
        view.performLongClick()
        touch(view, MotionEvent.ACTION_MOVE, 2960 * px)
        touch(view, MotionEvent.ACTION_UP, 2960 * px)
        // From 1000..2000, adding 2960 ms gives 3960..4960. With the playhead inside c, b snaps to
        // end at 4999, one before c's start, still 1000 ms long.
        assertEquals(3999L..4999L, b.trim)
    }

    @Test
    fun `the ruler set up again keeps one start offset`() {
        val ruler = scene.findViewById<TimeRulerView>(R.id.timeRuler)
        repeat(2) {
            // Setting the same duration and scale twice must not add the start offset twice: the
            // first child's left edge must sit at half the ruler's width, less 25.
            ruler.setDurationAndScale(12_000, 0.05f)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertEquals(ruler.width / 2 - 25, ruler.getChildAt(0).left)
    }

    @Test
    fun `a style from the editor goes to the selected clip, or to all clips`() {
        track.addClip(0L..2000L, label("a"))
        track.addClip(3000L..5000L, label("b"))
        select(0)
        // An OK result without apply-to-all changes only the selected clip, both its text and its
        // style id.
        scene.onActivityResultHandled(5, Activity.RESULT_OK, result("3", "Hello", false))
        assertEquals(listOf("Hello", "b"), track.clips.map { (it.sprite as TextLabel).content })
        assertEquals(listOf("3", null), track.clips.map { (it.sprite as TextLabel).elementId })
        // A cancelled result changes nothing, even with apply-to-all set.
        scene.onActivityResultHandled(5, Activity.RESULT_CANCELED, result("5", "x", true))
        assertEquals("Hello", (track.clips[0].sprite as TextLabel).content)
        select(1)
        // With apply-to-all, the style id reaches every clip, while the text changes only on the
        // selected clip b; a keeps Hello.
        scene.onActivityResultHandled(5, Activity.RESULT_OK, result("5", "World", true))
        assertEquals(listOf("Hello", "World"), track.clips.map { (it.sprite as TextLabel).content })
        assertEquals(listOf("5", "5"), track.clips.map { (it.sprite as TextLabel).elementId })
    }

    @Test
    fun `a selected clip is trimmed up to its neighbour, edited, and deleted`() {
        track.addClip(0L..2000L, label("a"))
        track.addClip(3000L..5000L, label("b"))
        select(0)
        // The right trim handle is taken to be the one translated furthest along x.
        val right = (0 until (storyBoard.getChildAt(0) as android.view.ViewGroup).childCount)
            .map { (storyBoard.getChildAt(0) as android.view.ViewGroup).getChildAt(it) }
            .filterIsInstance<TrimHandle>().maxByOrNull { it.translationX }!!
        touch(right, MotionEvent.ACTION_DOWN, 0f)
        // A drag far past the end shows the trim stops one millisecond before the next clip, which
        // starts at 3000.
        touch(right, MotionEvent.ACTION_MOVE, 100_000f)
        touch(right, MotionEvent.ACTION_UP, 100_000f)
        assertEquals(0L..2999L, track.clips[0].trim)

        // Edit opens the editor seeded with the selected clip's text.
        scene.findViewById<View>(R.id.edit).performClick()
        assertEquals("a", shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("display_content"))

        select(1)
        // After b is deleted only a remains, with its trimmed range; ok must then hide the trim
        // handle.
        storyBoard.deleteClip(null, track.clips[1])
        assertEquals(listOf(0L..2999L), track.clips.map { it.trim })
        scene.findViewById<View>(R.id.ok).performClick()
        assertFalse(right.visibility == View.VISIBLE)
    }
}
