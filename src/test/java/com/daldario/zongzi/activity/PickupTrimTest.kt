/*
 * Exercises PickupActivity and TrimActivity with native graphics on a 360×640 dp xhdpi screen.
 * @Before registers three videos with PhoneVideos: 5 s, 12 s and 20 s clips in the Camera and
 * Trips albums, with rising timestamps. waitUntil polls the main looper because the screens fill
 * their views asynchronously. Pickup must list and filter the videos and start Trim with the
 * chosen path. Trim must open on its default window, stop a drag at the minimum length, ask before
 * leaving and start Edit with a project holding the range. It must also release its player threads
 * when destroyed.
 */
package com.daldario.zongzi.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.ui.trim.VideoTrimmingView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import standin.PhoneVideos
import java.io.File
import java.time.Duration

/** Pickup and Trim as the start program joins them, on the stand-in media store's videos. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickupTrimTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun phone() {
        // Native graphics set up their class references on first use, which fails on a background thread (see Phone).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // After the file come the duration in ms, width, height, album and a timestamp. c.mp4 has
        // the largest timestamp, so newest first gives c, b, a.
        PhoneVideos.add(app, File("/nowhere/a.mp4"), 5000, 1280, 720, "Camera", 1700000000)
        PhoneVideos.add(app, File("/nowhere/b.mp4"), 12000, 1280, 720, "Trips", 1700000100)
        PhoneVideos.add(app, File("/nowhere/c.mp4"), 20000, 1280, 720, "Camera", 1700000200)
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Each of the 200 passes moves the looper 20 ms and sleeps 30 ms, about 4 s of looper
        // time. After that the test fails with the condition's name.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(30)
        }
        fail("never: $what")
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so
     * callers wait for the position before calling this.
     */
    private fun RecyclerView.item(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun `Pickup lists the videos newest first, filters by album and opens Trim`() {
        val pickup = Robolectric.buildActivity(PickupActivity::class.java).setup().get()
        val videos = pickup.findViewById<RecyclerView>(R.id.videoList)
        // The test waits for the holder at position 2 as well as the count, since the adapter can
        // report 3 items before the list has laid them out.
        waitUntil("three videos") { videos.adapter?.itemCount == 3 && videos.findViewHolderForAdapterPosition(2) != null }
        // 20000, 12000 and 5000 ms show as mm:ss, newest first.
        assertEquals(listOf("00:20", "00:12", "00:05"), (0..2).map { videos.item(it).findViewById<TextView>(R.id.duration).text.toString() })

        pickup.findViewById<View>(R.id.album_title_layout).performClick()
        val buckets = pickup.findViewById<RecyclerView>(R.id.bucket_list)
        waitUntil("the albums") { buckets.findViewHolderForAdapterPosition(2) != null }
        // Position 0 of the album list is skipped. Positions 1 and 2 must be Camera with 2 videos
        // (a and c) and Trips with 1 (b).
        assertEquals(listOf("Camera" to "2", "Trips" to "1"), (1..2).map {
            buckets.item(it).findViewById<TextView>(R.id.name).text.toString() to buckets.item(it).findViewById<TextView>(R.id.size).text.toString()
        })
        buckets.item(1).performClick()
        // Camera holds c (20 s) and a (5 s). Newest first puts c at 0 and a at 1, hence "00:05" at
        // position 1.
        waitUntil("the Camera album") { videos.adapter?.itemCount == 2 && videos.findViewHolderForAdapterPosition(1) != null }
        assertEquals("00:05", videos.item(1).findViewById<TextView>(R.id.duration).text.toString())

        videos.item(0).findViewById<View>(R.id.thumbnail).performClick()
        val trim = shadowOf(pickup).nextStartedActivity
        assertEquals(TrimActivity::class.java.name, trim.component!!.className)
        // The video was registered as /nowhere/c.mp4, but the path handed to Trim must end under
        // DCIM with its album name. This is the path the two Trim tests build.
        assertTrue(trim.getStringExtra("source_path")!!.endsWith("DCIM/Camera/c.mp4"))
    }

    @Test
    fun `Trim reads its player on the main thread only and releases it when closed`() {
        // Playback threads are found by thread name. Threads alive before the test are subtracted,
        // so ones left by other tests don't count.
        fun playbackThreads() = Thread.getAllStackTraces().keys.filter { it.name == "ExoPlayer:Playback" && it.isAlive }.toSet()
        val before = playbackThreads()
        val path = File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/c.mp4").absolutePath
        val screen = Robolectric.buildActivity(TrimActivity::class.java, Intent(app, TrimActivity::class.java).putExtra("source_path", path)).setup()
        val total = screen.get().findViewById<TextView>(R.id.totalLength)
        waitUntil("the range") { total.text.isNotEmpty() }
        // The extra sleep and idle let posts from other threads reach the main looper before the
        // log is read.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        // No log message may contain "wrong thread".
        assertEquals(listOf<String>(), ShadowLog.getLogs().map { it.msg }.filter { it.contains("wrong thread") })

        // The lifecycle goes down in Android's order, pause, stop and then destroy.
        screen.pause().stop().destroy()
        (playbackThreads() - before).forEach { it.join(2000) }
        assertEquals(setOf<Thread>(), playbackThreads() - before)
    }

    @Test
    fun `Trim keeps the window and the minimum, asks before leaving and starts Edit with the range`() {
        val path = File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/c.mp4").absolutePath
        val trim = Robolectric.buildActivity(TrimActivity::class.java, Intent(app, TrimActivity::class.java).putExtra("source_path", path)).setup().get()
        val trimView = trim.findViewById<VideoTrimmingView>(R.id.trimView)
        val total = trim.findViewById<TextView>(R.id.totalLength)
        waitUntil("the range") { total.text.isNotEmpty() }
        // A 20 s video opens on the 15 s window (trim_window_millis).
        assertEquals("Length: 15 s", total.text.toString())
        assertEquals(0L, trimView.trimIn)
        assertEquals(15000.0, trimView.trimOut.toDouble(), 30.0) // within a pixel of the track

        // Dragging the right handle far to the left stops at trim_minimal_millis.
        val x = trimView.width - 64f + 16f
        // The touch starts 48 px in from the view's right edge (width − 64 + 16), at half height,
        // and moves to x = 10. That is far past any allowed spot, so only the minimum can stop it.
        val y = trimView.height / 2f
        val t = SystemClock.uptimeMillis()
        trimView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        trimView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f, y, 0))
        trimView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f, y, 0))
        // A range of about 1000 ms shows as "Length: 1 s". The next assertion allows up to 50 ms
        // over.
        waitUntil("the shortened range") { total.text.toString() == "Length: 1 s" }
        assertTrue("${trimView.trimIn}..${trimView.trimOut}", trimView.trimOut - trimView.trimIn in 1000L..1050L)
        // The drag must leave trimmed set. The back press below then has to ask before leaving.
        assertTrue(trimView.trimmed)

        trim.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back must add a fragment and keep the activity open, not finish it.
        assertTrue(trim.supportFragmentManager.fragments.isNotEmpty())
        assertEquals(false, trim.isFinishing)

        trim.findViewById<View>(R.id.confirm).performClick()
        val edit = shadowOf(trim).nextStartedActivity
        assertEquals(EditActivity::class.java.name, edit.component!!.className)
        val project = edit.getStringExtra("project")!!
        // The project JSON must contain the source path and the exact trimOut value as text. The
        // JSON is the failure message.
        assertTrue(project, project.contains(path) && project.contains("${trimView.trimOut}"))
    }
}
