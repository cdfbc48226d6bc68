/*
 * Wraps a WindowManager so that addView failures are logged with Timber and reported instead of
 * thrown. Every other method passes straight to the wrapped manager, so errors from removal or
 * layout updates still reach the caller. WindowContextWrapper creates one of these on each
 * window-service lookup.
 */
package com.daldario.zongzi.util.toast

import android.graphics.Region
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.daldario.zongzi.util.report
import timber.log.Timber

// swallows failures when adding a window instead of crashing
class SafeWindowManager(private val base: WindowManager) : WindowManager {

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        try {
            base.addView(view, params)
        } catch (e: WindowManager.BadTokenException) {
            Timber.e(e)
            e.report()
        } catch (t: Throwable) {
            Timber.e(t)
            t.report()
        }
    }

    override fun getDefaultDisplay(): Display {
        return base.defaultDisplay
    }

    override fun removeView(view: View?) {
        base.removeView(view)
    }

    override fun removeViewImmediate(view: View?) {
        base.removeViewImmediate(view)
    }

    override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) {
        base.updateViewLayout(view, params)
    }

    override fun requestAppKeyboardShortcuts(receiver: WindowManager.KeyboardShortcutsReceiver?, deviceId: Int) {
        base.requestAppKeyboardShortcuts(receiver, deviceId)
    }

    override fun getCurrentImeTouchRegion(): Region? {
        return base.currentImeTouchRegion
    }
}
