/*
 * Context wrapper that wraps its application context again in WindowContextWrapper, so window
 * services looked up through it are guarded.
 */
package com.daldario.zongzi.util.toast

import android.content.Context
import android.content.ContextWrapper

class AppContextWrapper(base: Context) : ContextWrapper(base) {
    override fun getApplicationContext(): Context {
        return WindowContextWrapper(baseContext.applicationContext)
    }
}
