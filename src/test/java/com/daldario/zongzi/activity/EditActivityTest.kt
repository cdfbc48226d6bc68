package com.daldario.zongzi.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.daldario.zongzi.R
import com.daldario.zongzi.media.AspectRatio
import com.daldario.zongzi.ui.track.storyboard.ClipView
import com.daldario.zongzi.realm.RealmHolder
import com.daldario.zongzi.entity.element.TextElement
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.timeline.Clip
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.timeline.Timeline
import com.daldario.zongzi.gson.GsonProvider
import com.daldario.zongzi.util.formatDuration
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import androidx.fragment.app.DialogFragment
import android.view.View
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.PhoneVideos

@RunWith(RobolectricTestRunner::class)
class EditActivityTest {
    /**
     * Creating the application here means each test runs with it already set up.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Storage permissions are granted before each test, since the videos are read from external
     * storage.
     */
    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Registers a 12000 duration video of the given size in the Camera folder and returns its path
     * under DCIM/Camera.
     */
    private fun video(name: String, width: Int, height: Int): String {
        PhoneVideos.add(app, File(name), 12000, width, height, "Camera", 1700000000)
        return File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/$name").absolutePath
    }

    /** Trim's confirm: the clip gives the project its asset and ratio; the intent carries it. */
    private fun open(path: String, from: Long = 0, to: Long = 5000): Intent {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        EditActivity.startWithSource(caller, path, from, to)
        return shadowOf(caller).nextStartedActivity
    }

    /**
     * Reads the Project back out of the intent's "project" extra with the app's Gson setup.
     */
    private fun projectOf(intent: Intent) = GsonProvider.createGson().fromJson(intent.getStringExtra("project"), Project::class.java)

    /**
     * Builds a project with one timeline holding the given clips and one asset trimmed from 0 to
     * duration. Created and updated times are both set to updatedAt, and the result is saved with
     * findOrCreate.
     */
    private fun stored(updatedAt: Long, duration: Long, dirty: Boolean = false, path: String = "/none.mp4", clips: List<Clip> = emptyList()) = Project().apply {
        assignTimeline(Timeline(id, 1).also { it.clips = clips })
        assets.add(Asset(id).also { it.assignPath(path); it.assignTrimIn(0); it.assignTrimOut(duration) })
        assignCreatedAt(updatedAt)
        assignUpdatedAt(updatedAt)
        markDirty(dirty)
        findOrCreate(RealmHolder.realm)
    }

    @Test
    fun `open creates the project from the clip, reopen of an unreadable project calls back`() {
        // Trimming 1000 to 6000 gives one asset and a total duration of 5000.
        val project = projectOf(open(video("a.mp4", 1280, 720), 1000, 6000))
        assertEquals(1, project.assets.size)
        assertEquals(5000L, project.totalDuration)
        var failed = false
        // An empty Project cannot be reopened, so the failure callback must run.
        EditActivity.start(Robolectric.buildActivity(Activity::class.java).setup().get(), Project()) { failed = true }
        assertTrue(failed)
    }

    @Test
    fun `the aspect ratio is chosen from the video's size`() {
        // A 1280 by 720 video gets 16:9; the same size turned upright gets 9:16.
        assertEquals(AspectRatio._16_9, projectOf(open(video("wide.mp4", 1280, 720))).labelType)
        assertEquals(AspectRatio._9_16, projectOf(open(video("tall.mp4", 720, 1280))).labelType)
    }

    @Test
    fun `preview, scenes and saving`() {
        val intent = open(video("a.mp4", 1280, 720))
        val controller = Robolectric.buildActivity(EditActivity::class.java, intent).setup()
        val edit = controller.get()
        val play = edit.findViewById<ImageView>(R.id.play)
        // Each tap swaps the play button's icon once the main looper has run.
        play.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.drawable.ic_edit_pause, shadowOf(play.drawable).createdFromResId)
        play.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.drawable.ic_edit_play, shadowOf(play.drawable).createdFromResId)

        val navigation = edit.findViewById<ViewGroup>(R.id.navigationLayout)
        val scenes = edit.findViewById<com.daldario.zongzi.ui.scene.SceneContainer>(R.id.sceneContainer)
        // The third navigation item brings the border scene in at 0 and moves the track scene off
        // to the left. One second of idling lets the move finish.
        navigation.getChildAt(2).performClick()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(0f, scenes.borderScene.translationX)
        assertTrue(scenes.trackScene.translationX < 0f)

        // Leaving marks the stored project dirty.
        edit.finish()
        // The stored copy is found by the project id the intent carried.
        val saved = RealmHolder.realm.where(Project::class.java).equalTo("id", projectOf(intent).id).findFirst()
        assertNotNull(saved)
        assertTrue(saved!!.dirty)
    }

    @Test
    fun `the dirty flag is set and cleared on the stored project`() {
        val project = stored(1, 1000)
        project.markDirtyIn(RealmHolder.realm)
        // managedIn reads the Realm copy, so the flag is checked where it is stored.
        assertTrue(project.managedIn(RealmHolder.realm)!!.dirty)
        project.clearDirtyIn(RealmHolder.realm)
        assertFalse(project.managedIn(RealmHolder.realm)!!.dirty)
    }

    @Test
    fun `Home counts all projects, shows the three newest and offers to continue the dirty one once`() {
        // Later than any project the other tests leave in the realm.
        val later = 10_000_000_000_000L
        // Saved out of order; durations equal the offsets, so each card's duration shows its
        // place.
        stored(later + 1000, 1000)
        stored(later + 4000, 4000, dirty = true)
        stored(later + 2000, 2000)
        stored(later + 3000, 3000)
        // Counts every project, including ones left by other tests, which is what Home shows.
        val count = RealmHolder.realm.where(Project::class.java).findAll().size
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals("( $count )", home.findViewById<TextView>(R.id.projectCount).text.toString())
        val container = home.findViewById<ViewGroup>(R.id.container)
        // Newest first: update times later+4000, +3000 and +2000 give durations 4000, 3000 and
        // 2000.
        assertEquals(3, container.childCount)
        assertEquals(listOf(4000L, 3000L, 2000L).map { it.formatDuration() },
                (0 until 3).map { container.getChildAt(it).findViewById<TextView>(R.id.duration).text.toString() })
        // The continue offer is a fragment over the home screen, shown because one project is
        // dirty.
        val dialog = home.supportFragmentManager.fragments.firstOrNull()
        assertNotNull(dialog)
    }

    @Test
    fun `the continue offer, no clears the dirty flags and opens nothing, yes reopens the project`() {
        // The dirty project points to a real video so that reopening it can work.
        val project = stored(20_000_000_000_000L, 5000, dirty = true, path = video("c.mp4", 1280, 720))
        // Each answer opens a new HomeActivity and taps one button in its dialog.
        fun answer(button: Int): Activity {
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            ShadowLooper.idleMainLooper()
            (home.supportFragmentManager.fragments.first() as DialogFragment).requireView().findViewById<View>(button).performClick()
            ShadowLooper.idleMainLooper()
            return home
        }
        // No starts nothing and clears the flag in the stored copy.
        assertNull(shadowOf(answer(R.id.cancelView)).nextStartedActivity)
        assertFalse(project.managedIn(RealmHolder.realm)!!.dirty)

        // Marked dirty again so the next home screen offers it once more.
        project.markDirtyIn(RealmHolder.realm)
        // Yes opens EditActivity on the same project id.
        val edit = shadowOf(answer(R.id.confirmView)).nextStartedActivity
        assertEquals(EditActivity::class.java.name, edit.component!!.className)
        assertEquals(project.id, projectOf(edit).id)
    }

    @Test
    fun `a reopened project's stored subtitle is selected by a tap on the track`() {
        // One subtitle clip from 0 to 2000 with a TextElement.
        val project = stored(1, 5000, path = video("s.mp4", 1280, 720),
                clips = listOf(Clip(0, 0, 2000, TextElement().apply { text = "Hello there" })))
        EditActivity.start(Robolectric.buildActivity(Activity::class.java).setup().get(), project, null)
        // The edit intent is read from the application's started activities.
        val edit = Robolectric.buildActivity(EditActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        // The story board's first row holds the clip view as its first child.
        val clip = (edit.findViewById<ViewGroup>(R.id.storyBoard).getChildAt(0) as ViewGroup).getChildAt(0) as ClipView
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point and time make a tap.
        clip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        clip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
        ShadowLooper.idleMainLooper()
        assertTrue(clip.selected)
        // Selecting the clip shows the edit buttons.
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.editButtonContainer).visibility)
    }
}
