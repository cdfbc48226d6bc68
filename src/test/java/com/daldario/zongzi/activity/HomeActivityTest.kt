/*
 * Starts HomeActivity under Robolectric with both storage permissions granted. The launcher intent
 * from the package manager must name Home, and a fresh Home must show a zero project count and its
 * four entry views. The network steps Home runs on start must fail in a way Home handles itself.
 * The second test swaps RxJava's global error handler for a collector and restores it in finally.
 */
package com.daldario.zongzi.activity

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.daldario.zongzi.R
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun `the launcher starts and shows Home`() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The launch intent is resolved from the activity the manifest marks as launcher, and the
        // next line ties it to HomeActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(launch)).setup().get()
        // "( 0 )" expects no stored projects at this point.
        assertEquals("( 0 )", home.findViewById<TextView>(R.id.projectCount).text.toString())
        for (id in listOf(R.id.tutorial, R.id.settings, R.id.newArtwork, R.id.projects)) {
            // isShown is true only when the view and every ancestor are visible and attached.
            assertEquals(true, home.findViewById<android.view.View>(id).isShown)
        }
    }

    @Test
    fun `Home handles a failed sign-in or config fetch itself (no server here), leaving nothing to Rx's last-resort handler`() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val unhandled = mutableListOf<Throwable>()
        val previous = RxJavaPlugins.getErrorHandler()
        RxJavaPlugins.setErrorHandler { unhandled += it }
        try {
            Robolectric.buildActivity(HomeActivity::class.java).setup()
            var failed = false
            // Up to 200 passes of idling the main looper and sleeping 20 ms, about 4 s of real
            // time. The loop waits for the failure to show up either in Rx's handler or as a
            // logged IOException.
            for (i in 0 until 200) {
                shadowOf(Looper.getMainLooper()).idle()
                failed = unhandled.isNotEmpty() || ShadowLog.getLogs().any { it.throwable is IOException }
                if (failed) break
                Thread.sleep(20)
            }
            // failed only proves that a failure happened. With unhandled required to be empty,
            // that failure must have come as a logged IOException.
            assertTrue(failed)
            assertEquals(emptyList<Throwable>(), unhandled)
        } finally {
            RxJavaPlugins.setErrorHandler(previous)
        }
    }
}
