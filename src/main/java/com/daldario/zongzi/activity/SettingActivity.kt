/*
 * Builds the settings screen from a fixed list of SettingItem rows, each pairing a title string,
 * an optional value text and a click action. renderItems inflates one SettingView per entry into
 * the container, in list order. The actions open a resolution picker, a support dialog, two web
 * pages, or the store listing for this package. The resolution picker writes CompositeSizeSettings
 * and relabels its own row in place.
 */
package com.daldario.zongzi.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import carbon.widget.ImageView
import com.daldario.zongzi.R
import com.daldario.zongzi.dialog.CommonBottomDialog
import com.daldario.zongzi.dialog.CompositeSizeSelectorDialog
import com.daldario.zongzi.intent.WebIntents
import com.daldario.zongzi.util.report
import com.daldario.zongzi.util.toast.ToastUtils
import com.daldario.zongzi.video.CompositeSizeSettings
import timber.log.Timber

class SettingActivity : BaseActivity() {

    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(this)
    }

    private val resource: Resources by lazy {
        resources
    }

    /**
     * Built when the activity instance is created, so the resolution row's text reflects
     * compositeSize at that moment; later changes update the row directly in showResolutionPicker.
     */
    private val settingItems = listOf(
            SettingItem(R.string.composite_size, "${CompositeSizeSettings.compositeSize}p") {
                // Here `it` is the row view, which showResolutionPicker casts to SettingView to
                // relabel it.
                showResolutionPicker(it)
            },
            SettingItem(R.string.support) {
                showSupportDialog()
            },
            SettingItem(R.string.privacy_policy) {
                startActivity(WebIntents.webIntent("https://web.vendor.example/promotion/app/privacy-policy/", "fullscreen"))
            },
            SettingItem(R.string.service_policy) {
                startActivity(WebIntents.webIntent("https://web.vendor.example/promotion/app/term-of-use/", "fullscreen"))
            },
            SettingItem(R.string.score) {
                openMarket()
            }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        findViewById<ImageView>(R.id.back)
                .setOnClickListener { onBackPressed() }
        renderItems()
    }

    @SuppressLint("SetTextI18n")
    private fun renderItems() {
        val container = findViewById<LinearLayout>(R.id.container)
        // Clearing first keeps a repeated call from adding duplicate rows.
        container.removeAllViews()
        for (item in settingItems) {
            // The root of the setting_item layout must be a SettingView, or this cast throws.
            val view = inflater.inflate(R.layout.setting_item, container, false) as SettingView
            view.bind(item)
            container.addView(view)
        }
        findViewById<TextView>(R.id.version).text = "V1.0.2.122"
    }

    /**
     * Opens this package's store page through the market: scheme; if starting it throws, for
     * example because no app handles the scheme, the error is shown as a toast, logged and
     * reported.
     */
    private fun openMarket() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            ToastUtils.showResource(R.string.score_no_store, Toast.LENGTH_LONG)
            Timber.e(e)
            e.report()
        }

    }

    private fun showSupportDialog() {
        CommonBottomDialog.create(supportFragmentManager) {
            setTips(resource.getString(R.string.support_contacts))
            setConfirmText(resource.getString(R.string.ok))
            setCancelText(null)
        }.show()
    }

    private fun showResolutionPicker(view: View) {
        // Pairs each size with its label; for example, 720 becomes "720p" to 720.
        val resolutions = CompositeSizeSettings.getCompositeSizes().map { "${it}p" to it }
        // Yields -1 when the stored size is not among the offered sizes, and that value is passed
        // to the dialog unchanged.
        val defaultSelectedIndex = resolutions.indexOfFirst { it.second == CompositeSizeSettings.compositeSize }
        CompositeSizeSelectorDialog.create(supportFragmentManager) {
            setItems(resolutions)
            setSelectedIndex(defaultSelectedIndex)
            // The choice is saved first; then the row that opened the picker is relabelled in the
            // same "<size>p" format used when the list was built.
            setOnItemSelected { resolution ->
                CompositeSizeSettings.compositeSize = resolution
                (view as SettingView).setContent("${resolution}p")
            }
        }.showDialog()
    }

    override val isFullscreen: Boolean get() {
        return true
    }
}
