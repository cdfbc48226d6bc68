/*
 * Shows one custom-layout toast at a time from a string resource. A request from any thread is
 * routed to the main looper. There, the previous toast is cancelled, and a new CustomToast is
 * built around an inflated view and shown. It is then kept in currentToast for the next call to
 * cancel.
 */
package com.daldario.zongzi.util.toast

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.TextView
import com.daldario.zongzi.R
import com.daldario.zongzi.ZongziApplication

object ToastUtils {
    private val handler = Handler(Looper.getMainLooper())
    private val app: ZongziApplication
        get() = ZongziApplication.instance

    /**
     * Read and written only in showToast, which always runs on the main thread.
     */
    private var currentToast: CustomToast? = null

    fun showResource(resId: Int, duration: Int) {
        // Zero is never a valid resource id, so nothing is shown.
        if (resId == 0) {
            return
        }
        showMessage(ZongziApplication.getString(resId), duration)
    }

    private fun showMessage(message: String, duration: Int) {
        if (TextUtils.isEmpty(message)) return
        showOnMainThread(message, null, duration)
    }

    private fun showOnMainThread(message: String, gravity: Int?, duration: Int) {
        // Off the main thread the call is posted and returns at once; on it, the toast is shown
        // synchronously.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            handler.post { showToast(message, gravity, duration) }
        } else {
            showToast(message, gravity, duration)
        }
    }

    private fun showToast(message: String, gravity: Int?, duration: Int) {
        val view = LayoutInflater.from(app).inflate(R.layout.toast, null)
        val textView = view.findViewById<TextView>(R.id.toast_text)
        textView.text = message
        currentToast?.cancel()
        currentToast = null
        val toast = CustomToast(app, android.widget.Toast(app))
        toast.view = view
        toast.setDuration(duration)
        // The offset is applied only together with an explicit gravity, and showMessage passes
        // null, so messages keep the default position.
        val yOffset = app.resources.getDimension(R.dimen.toast_y_offset).toInt()
        if (gravity != null) {
            toast.setGravity(gravity, 0, yOffset)
        }
        // The vertical margin is a fraction of the container height, here 10%.
        toast.setMargin(0f, 0.1f)
        toast.show()
        currentToast = toast
    }
}
