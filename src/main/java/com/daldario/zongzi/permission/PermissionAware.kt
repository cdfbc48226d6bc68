/*
 * Callbacks through which PermissionHelper reports each outcome, keyed by request code.
 */
package com.daldario.zongzi.permission

interface PermissionAware {
    fun onPermissionGranted(requestCode: Int)
    fun onPermissionDenied(requestCode: Int)
    fun onPermissionRetry(requestCode: Int)
}
