/*
 * Drives EditActivity's export through Robolectric, on a one-asset 16:9 project. editScreen
 * registers the source clip with PhoneCodecs, turns the project into JSON with the app's Gson,
 * passes it in the "project" extra and starts the activity. Each test then clicks the composite
 * button and polls the main looper until the tips panel shows the failure text or Home is started.
 * The two failure cases, a decoder error and an output folder that cannot hold files, expect a
 * retry offer with the activity left open. The success case expects one mp4 in the output folder,
 * passed to the media scanner.
 */
package com.daldario.zongzi.activity

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.widget.TextView
import com.daldario.zongzi.R
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.gson.GsonProvider
import com.daldario.zongzi.media.AspectRatio
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.timeline.Timeline
import com.daldario.zongzi.video.CompositeSizeSettings
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import standin.PhoneCodecs
import java.io.File
import java.time.Duration

/** The export from the edit screen: the composite button runs the transcoder, and the app returns to Home. */
@RunWith(RobolectricTestRunner::class)
class EditExportTest {
    @Test
    fun `a failing decoder ends in composite_failure with retry`() {
        // The source is registered with decoderFails set, and the test expects the export to end
        // in the failure text.
        val (app, edit) = editScreen(decoderFails = true)

        assertEquals(app.getString(R.string.composite_failure), exportTips(app, edit))
        // After the failure, the cancel view's label is the retry string and the activity is not
        // finishing, so the user stays on the edit screen.
        assertEquals(app.getString(R.string.retry), edit.findViewById<TextView>(R.id.cancelView).text.toString())
        assertEquals(false, edit.isFinishing)
    }

    /** Taps the composite button and returns the panel's text once the export failed (or after 30 s). */
    private fun exportTips(app: android.app.Application, edit: EditActivity): String {
        edit.findViewById<android.view.View>(R.id.compositeButton).performClick()
        val tips = edit.findViewById<TextView>(R.id.tipsView)
        // Each pass moves the main looper 100 ms forward, then sleeps 50 ms of real time so work
        // on other threads can post back. 300 passes give 30 s of looper time, about 15 s of real
        // sleeping.
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (tips.text.toString() == app.getString(R.string.composite_failure)) break
            Thread.sleep(50)
        }
        // When the loop runs out, this returns whatever the panel shows, so the caller's
        // assertEquals reports the actual text.
        return tips.text.toString()
    }

    @Test
    fun `an export that cannot write its file ends in composite_failure, with no error left unhandled`() {
        val (app, edit) = editScreen()
        // A file holds the output folder's name, so the video file can't be created.
        File(ZongziApplication.breadVideoDirectory!!).apply { deleteRecursively(); writeText("") }
        // RxJava sends an error to this global handler when no subscriber receives it. The list
        // must stay empty for the failure to count as handled by the export.
        val unhandled = mutableListOf<Throwable>()
        // The previous handler is put back in finally, so later tests in the same process see
        // RxJava's usual handling.
        val previous = RxJavaPlugins.getErrorHandler()
        RxJavaPlugins.setErrorHandler { unhandled += it }
        try {
            assertEquals(app.getString(R.string.composite_failure), exportTips(app, edit))
            assertEquals(emptyList<Throwable>(), unhandled)
        } finally {
            RxJavaPlugins.setErrorHandler(previous)
        }
    }

    private fun editScreen(decoderFails: Boolean = false): Pair<android.app.Application, EditActivity> {
        val app = RuntimeEnvironment.getApplication()
        // External storage is set to mounted and both storage permissions are granted before the
        // activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The composite size is a stored setting shared across tests, so it is fixed at 720 here
        // rather than read from whatever an earlier test left.
        CompositeSizeSettings.compositeSize = 720
        val source = File(app.filesDir, "VID_0001.mp4").absolutePath
        // The source is registered as a 2000 ms, 1280×720 clip. The asset below trims the same
        // 0..2000 range and uses the same size.
        PhoneCodecs.add(source, 2000, 1280, 720, decoderFails = decoderFails)
        val project = Project().apply {
            labelType = AspectRatio._16_9
            assignTimeline(Timeline(id, 1))
            assets.add(Asset(id).apply { assignPath(source); assignTrimIn(0); assignTrimOut(2000); assignWidth(1280); assignHeight(720) })
        }
        // The project reaches the activity as JSON under the "project" key, the same extra the
        // Trim test reads from the intent it starts.
        val intent = Intent(app, EditActivity::class.java).putExtra("project", GsonProvider.createGson().toJson(project))
        // setup() takes the activity through create, start and resume and makes it visible, so
        // findViewById and clicks work at once.
        return app to Robolectric.buildActivity(EditActivity::class.java, intent).setup().get()
    }

    @Test
    fun `the composite button exports the project into the output folder and returns to Home`() {
        val (app, edit) = editScreen()

        edit.findViewById<android.view.View>(R.id.compositeButton).performClick()
        var next: Intent? = null
        // This uses the same polling as exportTips but stops once Home is started.
        // nextStartedActivity removes each intent it returns, so an intent passed over here is not
        // seen again.
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(app).nextStartedActivity
            if (next?.component?.className == HomeActivity::class.java.name) break
            Thread.sleep(50)
        }

        assertEquals(HomeActivity::class.java.name, next?.component?.className)
        assertTrue(edit.isFinishing)
        // single() fails if the folder holds no mp4 or more than one, so the export must leave
        // exactly one file.
        val out = File(ZongziApplication.breadVideoDirectory!!).listFiles()!!.single { it.name.endsWith(".mp4") }
        assertTrue(out.length() > 0)
        // The media scanner must have been given that file's path and no other.
        assertEquals(listOf(out.absolutePath), ShadowMediaScannerConnection.getSavedPaths().toList())
    }
}
