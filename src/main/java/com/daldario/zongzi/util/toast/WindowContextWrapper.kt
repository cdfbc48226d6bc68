/*
 * Context wrapper that answers WINDOW_SERVICE with a new SafeWindowManager around the base window
 * manager and passes every other service lookup through unchanged.
 */
package com.daldario.zongzi.util.toast

import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager

class WindowContextWrapper(base: Context) : ContextWrapper(base) {
    override fun getSystemService(name: String?): Any {
        return if (WINDOW_SERVICE == name) {
            SafeWindowManager(baseContext.getSystemService(name) as WindowManager)
        } else {
            super.getSystemService(name)
        }
    }
}
