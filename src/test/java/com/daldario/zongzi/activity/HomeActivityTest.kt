package com.daldario.zongzi.activity

import android.Manifest
import android.content.Intent
import android.widget.TextView
import com.daldario.zongzi.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun `the launcher starts and shows Home`() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(launch)).setup().get()
        assertEquals("( 0 )", home.findViewById<TextView>(R.id.projectCount).text.toString())
        for (id in listOf(R.id.tutorial, R.id.settings, R.id.newArtwork, R.id.projects)) {
            assertEquals(true, home.findViewById<android.view.View>(id).isShown)
        }
    }
}
