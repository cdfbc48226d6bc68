/*
 * Stateless helpers around the Android permission APIs. They check permissions, find which ones
 * are not granted yet, and either show the system prompt or open the app settings screen. The
 * request paths go through filterUngranted. When nothing is missing, filterUngranted sends an
 * immediate result to the activity or fragment instead of asking the system.
 */
package com.daldario.zongzi.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.daldario.zongzi.util.AppSettings

object PermissionUtils {

    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Shows the system prompt only for missing permissions.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        filterUngranted(activity, null, permissions, requestCode)
            ?.let { ActivityCompat.requestPermissions(activity, it, requestCode) }
    }

    /**
     * Returns true only when the settings screen was opened; false means a prompt was shown or
     * everything was already granted.
     */
    fun requestOrOpenSettings(
        activity: Activity,
        permissions: Array<String>,
        requestCode: Int
    ): Boolean {
        filterUngranted(activity, null, permissions, requestCode)?.let { ungrantedPermissions ->
            return if (isPermanentlyDenied(activity, ungrantedPermissions)) {
                activity.startActivity(AppSettings.createIntent(activity))
                true
            } else {
                requestPermissions(activity, ungrantedPermissions, requestCode)
                false
            }
        }
        return false
    }

    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        // An empty array yields true.
        permissions.forEach { permission ->
            if (!hasPermission(context, permission)) return false
        }
        return true
    }

    // True when a permission is denied and the system would no longer explain or ask for it
    fun isPermanentlyDenied(activity: Activity, permissions: Array<String>): Boolean {
        return permissions.any {
            // shouldShowRequestPermissionRationale is also false for a permission that has never
            // been requested, so such a permission counts here as well.
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) && !hasPermission(activity, it)
        }
    }

    // Returns the ungranted permissions, or null after reporting the result when all are granted
    fun filterUngranted(activity: Activity, fragment: Fragment?, permissions: Array<String>, requestCode: Int) : Array<String>? {
        val result = permissions.filter { !hasPermission(activity, it) }.toTypedArray()
        if (result.isEmpty()) {
            if (fragment != null) {
                // The result carries an empty grantResults array, so receivers must re-check
                // permissions instead of reading it.
                fragment.onRequestPermissionsResult(requestCode, permissions, intArrayOf())
            } else {
                activity.onRequestPermissionsResult(requestCode, permissions, intArrayOf())
            }
            return null
        }

        return result
    }

}
