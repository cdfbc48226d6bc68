/*
 * Runs runtime permission requests for an activity, using the @Permissions annotation on its
 * class. The constructor reads the permission names, their rationales and a minimum subset.
 * requestPermissions and checkAndRequest either report a grant right away or ask the system. The
 * system result comes back through onRequestPermissionsResult. showRationale opens a dialog that
 * leads to a retry callback, a new request, or the settings screen. If the settings screen was
 * opened, resumePending repeats the check later. The helper also stores the minimum-only mode, and
 * that stored mode decides which permissions count as active.
 */
package com.daldario.zongzi.permission

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.daldario.zongzi.R
import com.daldario.zongzi.dialog.CommonBottomDialog

/**
 * Keeps per-activity request state that is shared by the request, dialog and resume paths, so one
 * instance should live with its activity.
 */
@Suppress("UNCHECKED_CAST")
class PermissionHelper(
    activityClass: Class<Activity>,
    private val permissionAware: PermissionAware,
    private val activity: Activity
) {

    private val minimum: IntArray
    private val permissionNames: Array<String>
    private val requestOnNeeded: Boolean
    private val rationales: Array<String>

    /**
     * Set when a dialog button ran, so that the dismiss callback does not report a second retry.
     */
    private var requested = false
    private var minimumOnly = false

    /**
     * True only when the confirm action opened the settings screen rather than a system prompt.
     */
    private var pending = false
    private var pendingRequestCode = -1

    private val minimumPermissionList: MutableList<String>
            by lazy { ArrayList<String>() }
    private val minimumPermissionRationales: MutableList<String>
            by lazy { ArrayList<String>() }

    init {
        // With no annotation, every list is empty, and hasPermissions on an empty array returns
        // true, so every check reports granted immediately.
        val annotation = activityClass.getAnnotation(Permissions::class.java)
        if (annotation == null) {
            minimum = intArrayOf()
            permissionNames = arrayOf()
            requestOnNeeded = false
            rationales = arrayOf()
        } else {
            minimum = annotation.minimum
            permissionNames = annotation.value
            requestOnNeeded = annotation.requestOnNeeded
            // Resource IDs become strings here, so rationales must line up with value by index.
            rationales = annotation.rationales.map { activity.resources.getString(it) }.toTypedArray()
        }
        // Example: value [CAMERA, MIC, LOC] with minimum [0, 2] gives the minimum list [CAMERA,
        // LOC], in the order of value; every index in minimum needs a rationale at that position.
        permissionNames.forEachIndexed { index, s ->
            if (index in minimum) {
                minimumPermissionList.add(s)
                minimumPermissionRationales.add(rationales[index])
            }
        }
    }

    /**
     * Once minimumOnly is set, granted checks, rationales and results cover only the minimum subset.
     */
    private val activePermissionNames: Array<String>
        get() {
            // Reads the stored mode, so callers see whichever mode the last requestPermissions
            // call set.
            return if (minimumOnly) minimumPermissionList.toTypedArray() else permissionNames
        }

    private val isMinimumGranted: Boolean
        get() = PermissionUtils.hasPermissions(activity, minimumPermissionList.toTypedArray())

    fun isGranted(): Boolean = PermissionUtils.hasPermissions(activity, activePermissionNames)

    /**
     * Meant for when the activity comes back from settings. It rechecks with the same request code
     * and minimum-only mode.
     */
    fun resumePending() {
        if (pending) {
            pending = false
            checkAndRequest(pendingRequestCode, minimumOnly)
        }
    }

    fun requestIfNeeded() {
        // When requestOnNeeded is false, the full set is requested up front with request code 0.
        if (!requestOnNeeded) checkAndRequest()
    }

    fun requestPermissions(requestCode: Int, minimumOnly: Boolean) {
        // Stored before asking so that the later result check in onRequestPermissionsResult judges
        // the same subset.
        this.minimumOnly = minimumOnly
        if (!minimumOnly) {
            if (PermissionUtils.hasPermissions(activity, permissionNames)) {
                permissionAware.onPermissionGranted(requestCode)
            } else {
                PermissionUtils.requestPermissions(activity, permissionNames, requestCode)
            }
        } else if (isMinimumGranted) {
            permissionAware.onPermissionGranted(requestCode)
        } else {
            PermissionUtils.requestPermissions(
                activity,
                minimumPermissionList.toTypedArray(),
                requestCode
            )
        }
    }

    /**
     * The granted check uses the mode left by the previous request, and the minimumOnly argument
     * only takes effect once requestPermissions stores it.
     */
    private fun checkAndRequest(requestCode: Int = 0, minimumOnly: Boolean = false) {
        if (PermissionUtils.hasPermissions(activity, activePermissionNames)) {
            permissionAware.onPermissionGranted(requestCode)
        } else {
            requestPermissions(requestCode, minimumOnly)
        }
    }

    fun showRationale(requestCode: Int) {
        // If everything is already granted, filterUngranted reports a result to the activity and
        // returns null, so no dialog is shown.
        PermissionUtils.filterUngranted(activity, null, activePermissionNames, requestCode)
            ?.also { ungrantedPermissions ->
                val message = buildString {
                    ungrantedPermissions.forEach {
                        // Looked up by position in the full value array, even in minimum-only mode.
                        append(rationales[permissionNames.indexOf(it)])
                        append(System.lineSeparator())
                    }
                    // Drops the trailing separator, e.g. "A\nB\n" becomes "A\nB"; the list is
                    // never empty here.
                    this.setLength(lastIndexOf(System.lineSeparator()))
                }
                // Reset for each dialog so that a dismiss with no button press counts as a retry.
                requested = false
                // Requires the activity to be a FragmentActivity.
                val manager = (activity as FragmentActivity).supportFragmentManager
                CommonBottomDialog.create(manager) {
                    setTips(message)
                    setConfirmText(this@PermissionHelper.activity.resources.getString(R.string.go_settings))
                    setCancelAction {
                        requested = true
                        permissionAware.onPermissionRetry(requestCode)
                    }
                    setOnDismiss {
                        if (!requested) permissionAware.onPermissionRetry(requestCode)
                    }
                    setConfirmAction {
                        requested = true
                        // When this is true, resumePending reruns the check with the same code
                        // once the activity resumes.
                        pending =
                            PermissionUtils.requestOrOpenSettings(this@PermissionHelper.activity, ungrantedPermissions, requestCode)
                        pendingRequestCode = requestCode
                    }
                }.show()
            }
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        @Suppress("UNUSED_PARAMETER") permissions: Array<out String>,
        @Suppress("UNUSED_PARAMETER") grantResults: IntArray
    ) {
        // Ignores grantResults and queries the real state of the active set, so a partial grant is
        // reported as denied.
        if (PermissionUtils.hasPermissions(activity, activePermissionNames)) {
            permissionAware.onPermissionGranted(requestCode)
        } else {
            permissionAware.onPermissionDenied(requestCode)
        }
    }

}
