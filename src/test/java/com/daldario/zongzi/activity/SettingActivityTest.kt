/*
 * Tests SettingActivity's rows, which are, in order, composite size, support, privacy policy,
 * terms of use and score. It also tests the composite-size preference behind the first row. Rows
 * are read as SettingView children of the container, and dialogs are found by fragment tag after
 * idling the main looper. Choices live in PreferenceStore, so a reopened activity must show what
 * the previous one chose. The score tests make unresolved intents fail, so the missing-store path
 * can be seen.
 */
package com.daldario.zongzi.activity

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.daldario.zongzi.R
import com.daldario.zongzi.util.PreferenceStore
import com.daldario.zongzi.video.CompositeSizeSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

    private fun SettingActivity.row(index: Int) = (findViewById<LinearLayout>(R.id.container).getChildAt(index) as SettingView)

    private fun SettingActivity.dialog(tag: String) =
            (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun `the composite size is 720 by default and stored on first read`() {
        // The delegate is built directly and called with a null receiver. compositeSize is passed
        // only as the KProperty argument.
        val size = CompositeSizeSettings.PreferenceDelegate("key_composite_size_new", 720)
        assertEquals(720, size.getValue(null, CompositeSizeSettings::compositeSize))
        // Reading the default writes it, so the key holds 720 before any set.
        assertTrue(PreferenceStore.contains("key_composite_size_new"))
        assertEquals(720, PreferenceStore.getInt("key_composite_size_new", 0))
        size.setValue(null, CompositeSizeSettings::compositeSize, 480)
        assertEquals(480, PreferenceStore.getInt("key_composite_size_new", 0))
        // The offered sizes in ascending order.
        assertEquals(listOf(480, 720, 1080), CompositeSizeSettings.getCompositeSizes())
    }

    @Test
    fun `choosing 1080p stores it and shows it in the row, also after a restart`() {
        val setting = open()
        assertTrue(setting.findViewById<TextView>(R.id.version).text.isNotEmpty())
        setting.row(0).performClick()
        idle()
        // The dialog has one child per size, and index 2 is 1080.
        val list = setting.dialog("CompositeSizeSelectorDialog").findViewById<LinearLayout>(R.id.root)
        assertEquals(3, list.childCount)
        list.getChildAt(2).performClick()
        idle()
        assertEquals("1080p", setting.row(0).findViewById<TextView>(R.id.content).text.toString())
        // The choice is read back under "key_composite_size".
        assertEquals(1080, PreferenceStore.getInt("key_composite_size", 0))
        // A newly built SettingActivity must read the stored value, which is how the test models a
        // restart.
        assertEquals("1080p", open().row(0).findViewById<TextView>(R.id.content).text.toString())
    }

    @Test
    fun `support shows the contacts`() {
        val setting = open()
        setting.row(1).performClick()
        idle()
        val tips = setting.dialog("CommonBottomDialog").findViewById<TextView>(R.id.tipsView)
        assertEquals(app.getString(R.string.support_contacts), tips.text.toString())
    }

    @Test
    fun `privacy policy and terms of use open the web screen with their urls`() {
        val setting = open()
        setting.row(2).performClick()
        val privacy = shadowOf(setting).nextStartedActivity
        // The page opens through a custom-scheme URI whose url query parameter holds the page
        // address. The package manager must resolve it to WebActivity.
        assertEquals("butter", privacy.data!!.scheme)
        assertEquals("https://web.vendor.example/promotion/app/privacy-policy/", privacy.data!!.getQueryParameter("url"))
        assertEquals(WebActivity::class.java.name, app.packageManager.resolveActivity(privacy, 0)!!.activityInfo.name)
        setting.row(3).performClick()
        assertEquals("https://web.vendor.example/promotion/app/term-of-use/", shadowOf(setting).nextStartedActivity.data!!.getQueryParameter("url"))
    }

    @Test
    fun `score shows the toast where no store is installed`() {
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent. The score row must then show score_no_store in its custom toast
        // view instead.
        shadowOf(app).checkActivities(true)
        val setting = open()
        setting.row(4).performClick()
        assertEquals(app.getString(R.string.score_no_store),
                ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text).text.toString())
    }

    @Test
    fun `score opens the store's page where a store is installed`() {
        shadowOf(app).checkActivities(true)
        // Registers an activity that handles VIEW intents with the market scheme and default
        // category. The score intent then resolves, and no toast may be shown.
        val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
        val setting = open()
        setting.row(4).performClick()
        val intent = shadowOf(setting).nextStartedActivity
        // The intent opens the details page for this app's own package.
        assertEquals("market://details?id=${app.packageName}", intent.dataString)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun `back closes`() {
        val setting = open()
        setting.findViewById<android.view.View>(R.id.back).performClick()
        assertTrue(setting.isFinishing)
    }
}
