/*
 * Drives PickupActivity's storage permission flow under Robolectric. setup() makes the activity
 * request READ_EXTERNAL_STORAGE. answer feeds a grant or a refusal back through
 * onRequestPermissionsResult, and rationale finds the bottom dialog by its tag. The tests cover a
 * final refusal, which leads to the settings page; a refusal while the system still asks, which
 * allows a retry or cancel; and a grant, which fills the video list.
 */
package com.daldario.zongzi.permission

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.daldario.zongzi.R
import com.daldario.zongzi.activity.PickupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionPromptTest {
    private val app = RuntimeEnvironment.getApplication()
    private val storage = Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * The shadow app's permission state is updated before the callback, so any check the activity
     * makes agrees with the result. The looper is then idled so that work posted by the callback,
     * such as showing the dialog, runs.
     */
    private fun PickupActivity.answer(granted: Boolean) {
        val request = shadowOf(this).lastRequestedPermission!!
        if (granted) shadowOf(app).grantPermissions(storage) else shadowOf(app).denyPermissions(storage)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The callback reuses the request's code and permissions, with one result per permission.
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null while no rationale dialog is shown.
     */
    private fun PickupActivity.rationale() = supportFragmentManager.findFragmentByTag("CommonBottomDialog") as DialogFragment?

    @Test
    fun `a refused permission shows the rationale only after the refusal, go settings opens the app's settings page`() {
        val pickup = Robolectric.buildActivity(PickupActivity::class.java).setup().get()
        // setup() alone, with no click, triggers the request for storage.
        assertEquals(listOf(storage), shadowOf(pickup).lastRequestedPermission!!.requestedPermissions.toList())
        assertNull(pickup.rationale())
        // Refused for good: the system no longer asks, so the app's settings page is opened.
        pickup.answer(granted = false)
        val dialog = pickup.rationale()!!.dialog!!
        assertEquals(app.getString(R.string.permission_tips_pickup), dialog.findViewById<TextView>(R.id.tipsView).text.toString())
        dialog.findViewById<TextView>(R.id.confirmButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(pickup).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // Opening the settings page leaves the screen open.
        assertFalse(pickup.isFinishing)
    }

    @Test
    fun `retry asks again while the system still asks, cancel leaves the screen`() {
        val pickup = Robolectric.buildActivity(PickupActivity::class.java).setup().get()
        // With shouldShowRequestPermissionRationale true, a refusal is not final, so confirm asks
        // again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage, true)
        pickup.answer(granted = false)
        val first = shadowOf(pickup).lastRequestedPermission
        pickup.rationale()!!.dialog!!.findViewById<TextView>(R.id.confirmButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A new request object shows that the permission was requested a second time.
        assertNotSame(first, shadowOf(pickup).lastRequestedPermission)

        pickup.answer(granted = false)
        pickup.rationale()!!.dialog!!.findViewById<TextView>(R.id.cancelButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pickup.isFinishing)
    }

    @Test
    fun `granted, the screen's onPermissionGranted runs and no rationale shows`() {
        val pickup = Robolectric.buildActivity(PickupActivity::class.java).setup().get()
        pickup.answer(granted = true)
        assertNull(pickup.rationale())
        // The adapter is set only once onPermissionGranted has run.
        assertNotNull(pickup.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.videoList).adapter)
    }
}
