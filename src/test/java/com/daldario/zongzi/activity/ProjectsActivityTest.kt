/*
 * Tests ProjectsActivity over projects written straight into the Realm store. @Before grants
 * storage permissions and deletes every Project, Asset and Timeline row. project() registers a
 * matching video with PhoneVideos and stores a project. The list helpers force a 1080×1920 layout
 * so tiles get view holders. The tests cover newest-first order with duration, ratio icon and
 * draft mark, opening Edit or Pickup, and the tidy-up selection mode with its select all/none
 * toggle. They also cover deleting selected projects with their assets and timeline, down to the
 * empty placeholder.
 */
package com.daldario.zongzi.activity

import android.Manifest
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.media.AspectRatio
import com.daldario.zongzi.realm.RealmHolder
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.timeline.Timeline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PhoneVideos
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProjectsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The Realm store outlives a test: each starts without projects.
        RealmHolder.executeTransaction {
            where(Project::class.java).findAll().deleteAllFromRealm()
            where(Asset::class.java).findAll().deleteAllFromRealm()
            where(Timeline::class.java).findAll().deleteAllFromRealm()
        }
    }

    // A project as the app stores one: a timeline and one asset, copied into the Realm store.
    private fun project(name: String, ratio: AspectRatio, updatedAt: Long, duration: Long = 4000): Project {
        // The video's timestamp is updatedAt in seconds. Its path on the next line is built under
        // external storage's DCIM/Camera with the same name.
        PhoneVideos.add(app, File("/nowhere/$name"), duration, 1280, 720, "Camera", updatedAt / 1000)
        val path = File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_DCIM}/Camera/$name").path
        // executeTransaction's result is taken as nullable here, hence the !! after the block.
        return RealmHolder.executeTransaction {
            // copyToRealm stores the project and copyFromRealm returns a detached copy. The
            // returned Project can then be read after the transaction, as the delete test does
            // with kept.id.
            Project().apply {
                assignTimeline(Timeline(id, 1))
                // The asset is built with the project's id, the value the delete test reads back
                // as Asset.name. trimOut set to duration gives the length the tile shows.
                assets.add(Asset(id).apply { assignPath(path); assignTrimOut(duration); assignWidth(1280); assignHeight(720) })
                labelType = ratio
                assignCreatedAt(updatedAt - 1000)
                assignUpdatedAt(updatedAt)
            }.let { copyFromRealm(copyToRealm(it)) }
        }!!
    }

    /**
     * open() idles the main looper so posted list updates are applied before any check.
     */
    private fun open() = Robolectric.buildActivity(ProjectsActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun ProjectsActivity.list() = findViewById<RecyclerView>(R.id.projectList).also {
        // EXACTLY specs make the RecyclerView lay out and bind tiles, which the tests need for
        // positions 0 to 2.
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1080, 1920)
    }

    /**
     * list() is measured and laid out again on each call, so tiles bound after a data change, such
     * as a delete, are found.
     */
    private fun ProjectsActivity.tile(i: Int) = list().findViewHolderForAdapterPosition(i)!!.itemView

    private fun ProjectsActivity.title() = findViewById<TextView>(R.id.titleView).text.toString()

    /**
     * The idle after the click lets the click's posted work finish before the next check.
     */
    private fun ProjectsActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun ProjectsActivity.confirmDelete() {
        click(R.id.deleteButton)
        // single() fails unless exactly one dialog fragment is attached.
        val dialog = supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        dialog.dialog!!.findViewById<TextView>(R.id.confirmButton).performClick()
        idle()
    }

    @Test
    fun `shows the projects newest first with duration, ratio icon and draft mark`() {
        // updatedAt puts b (…300 000) first, then c (…200 000), then a. Their durations 6000, 8000
        // and 4000 show as 00:06, 00:08, 00:04.
        project("a.mp4", AspectRatio._16_9, 1_700_000_000_000)
        project("b.mp4", AspectRatio._9_16, 1_700_000_300_000, 6000)
        project("c.mp4", AspectRatio._1_1, 1_700_000_200_000, 8000)
        val projects = open()
        assertEquals(3, projects.list().adapter!!.itemCount)
        assertEquals(listOf("00:06", "00:08", "00:04"), (0..2).map { projects.tile(it).findViewById<TextView>(R.id.duration).text.toString() })
        // The icons follow the same order: 9:16 vertical, 1:1 square, 16:9 horizontal.
        // createdFromResId gives the drawable's resource id.
        assertEquals(listOf(R.drawable.ic_ratio_vertical, R.drawable.ic_ratio_square, R.drawable.ic_ratio_horizontal),
                (0..2).map { shadowOf(projects.tile(it).findViewById<ImageView>(R.id.ratioView).drawable).createdFromResId })
        assertTrue(projects.tile(0).findViewById<View>(R.id.draft).visibility == View.VISIBLE)
        assertFalse(projects.findViewById<View>(R.id.placeHolder).visibility == View.VISIBLE)
    }

    @Test
    fun `tapping a tile reopens the project in Edit`() {
        project("a.mp4", AspectRatio._16_9, 1_700_000_000_000)
        val projects = open()
        projects.tile(0).performClick()
        assertEquals(EditActivity::class.java.name, shadowOf(projects).nextStartedActivity.component!!.className)
    }

    @Test
    fun `new artwork opens Pickup and back closes`() {
        val projects = open()
        projects.click(R.id.newArtwork)
        assertEquals(PickupActivity::class.java.name, shadowOf(projects).nextStartedActivity.component!!.className)
        // Starting Pickup also finishes Projects.
        assertTrue(projects.isFinishing)
    }

    @Test
    fun `back closes`() {
        val projects = open()
        projects.click(R.id.back)
        assertTrue(projects.isFinishing)
    }

    @Test
    fun `tidy up selects and unselects tiles and counts them, select all, select none and cancel`() {
        (0..2).forEach { project("$it.mp4", AspectRatio._16_9, 1_700_000_000_000 + it * 1000L) }
        val projects = open()
        projects.click(R.id.tidyUp)
        // Tidy-up mode replaces the title with the selection count.
        assertEquals("0 selected", projects.title())
        projects.tile(0).performClick()
        projects.tile(1).performClick()
        assertEquals(View.VISIBLE, projects.tile(1).findViewById<View>(R.id.selectCover).visibility)
        assertEquals("2 selected", projects.title())
        // A second click on the same tile unselects it and hides its cover.
        projects.tile(1).performClick()
        assertEquals(View.GONE, projects.tile(1).findViewById<View>(R.id.selectCover).visibility)
        assertEquals("1 selected", projects.title())
        // With a partial selection, the tidy-up button reads select all. Clicking it selects all
        // three, after which it reads select none and clears the selection.
        assertEquals(app.getString(R.string.select_all), projects.findViewById<TextView>(R.id.tidyUp).text.toString())
        projects.click(R.id.tidyUp)
        assertEquals("3 selected", projects.title())
        assertEquals(app.getString(R.string.select_none), projects.findViewById<TextView>(R.id.tidyUp).text.toString())
        projects.click(R.id.tidyUp)
        assertEquals("0 selected", projects.title())
        // Cancel leaves selection mode and restores the title and the back button.
        projects.click(R.id.cancelTidyUp)
        assertEquals(app.getString(R.string.my_projects), projects.title())
        assertEquals(View.VISIBLE, projects.findViewById<View>(R.id.back).visibility)
    }

    @Test
    fun `delete removes the selected projects with their assets and timeline from the Realm store`() {
        val kept = project("a.mp4", AspectRatio._16_9, 1_700_000_000_000)
        project("b.mp4", AspectRatio._16_9, 1_700_000_100_000)
        project("c.mp4", AspectRatio._16_9, 1_700_000_200_000)
        val projects = open()
        projects.click(R.id.tidyUp)
        // kept is oldest, so it sits at position 2, and tiles 0 and 1 are c and b.
        projects.tile(0).performClick()
        projects.tile(1).performClick()
        projects.confirmDelete()
        assertEquals(1, projects.list().adapter!!.itemCount)
        val realm = RealmHolder.realm
        assertEquals(listOf(kept.id), realm.where(Project::class.java).findAll().map { it.id })
        // The deleted projects' assets and timelines are gone too. The only asset left carries
        // kept's id.
        assertEquals(listOf(kept.id), realm.where(Asset::class.java).findAll().map { it.name })
        assertEquals(1, realm.where(Timeline::class.java).findAll().size)
    }

    @Test
    fun `the placeholder shows when there is no project, and after deleting the last one`() {
        // With the store empty, the placeholder shows from the first open.
        assertEquals(View.VISIBLE, open().findViewById<View>(R.id.placeHolder).visibility)
        project("a.mp4", AspectRatio._1_1, 1_700_000_000_000)
        val projects = open()
        assertFalse(projects.findViewById<View>(R.id.placeHolder).visibility == View.VISIBLE)
        projects.click(R.id.tidyUp)
        projects.tile(0).performClick()
        projects.confirmDelete()
        assertEquals(0, projects.list().adapter!!.itemCount)
        assertEquals(View.VISIBLE, projects.findViewById<View>(R.id.placeHolder).visibility)
    }
}
