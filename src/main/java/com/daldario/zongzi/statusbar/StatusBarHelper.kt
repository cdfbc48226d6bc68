/*
 * Sets up the host activity's status bar: on API 23 and above it sets or clears the
 * light-status-bar flag on the decor view, and on every API level it then paints the bar with the
 * colorPrimary resource.
 */
package com.daldario.zongzi.statusbar

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import com.daldario.zongzi.R

class StatusBarHelper(private val hostActivity: Activity) {
    fun applyLightStatusBar(dark: Boolean = true) {
        setLightStatusBarFlag(hostActivity, dark)

        hostActivity.window.statusBarColor = ContextCompat.getColor(hostActivity, R.color.colorPrimary)
    }

    private fun setLightStatusBarFlag(activity: Activity, isLightColor: Boolean): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Reading the current visibility first means only the light-status-bar bit is changed
            // and every other system UI flag is kept.
            val flag = activity.window.decorView.systemUiVisibility
            val result = if (isLightColor) {
                flag or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                flag and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
            activity.window.decorView.systemUiVisibility = result
            return true
        }
        return false
    }
}
