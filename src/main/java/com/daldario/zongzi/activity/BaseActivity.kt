/*
 * Base activity that styles the window's system bars and background from overridable hooks in
 * onCreate, then creates a PermissionHelper and routes permission callbacks through it. Subclasses
 * override the color, fullscreen and status bar hooks. onCreate reads them once, so any state they
 * depend on must be set before super.onCreate runs. The helper is null until onCreate, so
 * permission calls made earlier do nothing; afterwards system permission results and resume events
 * are forwarded to it. It also hands out an AutoDispose converter tied to this activity's
 * lifecycle.
 */
package com.daldario.zongzi.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.daldario.zongzi.R
import com.daldario.zongzi.permission.PermissionAware
import com.daldario.zongzi.permission.PermissionHelper
import com.daldario.zongzi.statusbar.StatusBarHelper
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.AutoDisposeConverter
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

@SuppressLint("Registered")
open class BaseActivity : FragmentActivity(), PermissionAware {
    
    private val statusBarHelper: StatusBarHelper by lazy {
        StatusBarHelper(this)
    }
    /**
     * Null until onCreate builds it; every use goes through ?. so calls made before then are
     * no-ops.
     */
    private var permissionHelper: PermissionHelper? = null

    protected open val navigationBarColor: Int
        get() = R.color.gray_background

    protected fun requestPermissions(code: Int = 0,
                                     minimumOnly: Boolean = false) {
        permissionHelper?.requestPermissions(code, minimumOnly)
    }

    override fun onPermissionGranted(code: Int) = Unit

    /**
     * A retry request closes the activity instead of asking again.
     */
    override fun onPermissionRetry(code: Int) = finish()

    override fun onPermissionDenied(code: Int) {
        permissionHelper?.showRationale(code)
    }
    
    /**
     * Reports false while the helper does not yet exist.
     */
    open fun isPermissionGranted(): Boolean = permissionHelper?.isGranted() ?: false
    
    /**
     * Streams bound with this converter are disposed at the lifecycle event matching the one they
     * subscribed in, such as onDestroy for a subscription made in onCreate.
     */
    protected fun <T> bindLifecycle(): AutoDisposeConverter<T> =
            AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))

    protected open fun statusBarColorRes(): Int = R.color.colorPrimary

    protected open fun isLightStatusBar(): Boolean = true

    protected open fun isTransparentStatusBar(): Boolean = false

    // Pads the content by the system bars where it is drawn under them
    protected open fun useStatusBarPadding(): Boolean = false

    protected open fun getBackgroundColor(): Int = R.color.gray_background_fafafa

    protected open fun onItemChanged(position: Int) = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fullscreen skips status bar styling, since the bar is hidden.
        if (isFullscreen) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            statusBarHelper.applyLightStatusBar(isLightStatusBar())
            window.statusBarColor = ContextCompat.getColor(this, statusBarColorRes())
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Plain assignment replaces any visibility flags set earlier on the decor view; the
            // transparent branch below ORs onto this value, so the light navigation bar flag
            // survives.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        window.navigationBarColor = ContextCompat.getColor(this, navigationBarColor)
        // Runs after the color set above, so a transparent bar overrides statusBarColorRes(); the
        // layout flags let content draw under the bar.
        if (isTransparentStatusBar()) {
            window.statusBarColor = Color.TRANSPARENT
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        window.setBackgroundDrawableResource(getBackgroundColor())
        if (useStatusBarPadding()) {
            findViewById<View>(android.R.id.content).fitsSystemWindows = true
        }

        permissionHelper = PermissionHelper(javaClass, this, this).also {
            it.requestIfNeeded()
        }
    }

    protected open val isFullscreen: Boolean
        get() = false

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Gives the helper a chance to act on a pending request every time the activity resumes.
        permissionHelper?.resumePending()
    }
}
