/*
 * Toast subclass that forwards each getter, setter, show and cancel to a wrapped Toast, so callers
 * use it like a plain toast. setView is the one method that adds behavior. After handing the view
 * to the wrapped toast, it replaces the view's private mContext with an AppContextWrapper, whose
 * application context returns a SafeWindowManager for the window service. ToastUtils builds one of
 * these per message.
 */
package com.daldario.zongzi.util.toast

import android.content.Context
import android.view.View
import android.widget.Toast
import com.daldario.zongzi.util.report
import timber.log.Timber

class CustomToast(context: Context,
        private val toast: Toast) : Toast(context) {

    override fun cancel() {
        toast.cancel()
    }

    override fun getDuration(): Int {
        return toast.duration
    }

    override fun getGravity(): Int {
        return toast.gravity
    }

    override fun getHorizontalMargin(): Float {
        return toast.horizontalMargin
    }

    override fun getVerticalMargin(): Float {
        return toast.verticalMargin
    }

    override fun getView(): View {
        return toast.view
    }

    override fun getXOffset(): Int {
        return toast.xOffset
    }

    override fun getYOffset(): Int {
        return toast.yOffset
    }

    override fun setDuration(duration: Int) {
        toast.duration = duration
    }

    override fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) {
        toast.setGravity(gravity, xOffset, yOffset)
    }

    override fun setMargin(horizontalMargin: Float, verticalMargin: Float) {
        toast.setMargin(horizontalMargin, verticalMargin)
    }

    override fun setText(resId: Int) {
        toast.setText(resId)
    }

    override fun setText(s: CharSequence) {
        toast.setText(s)
    }

    override fun setView(view: View) {
        toast.view = view
        // Runs after the assignment, so the wrapped toast already holds the very view object whose
        // context gets swapped.
        injectContextField(view, AppContextWrapper(view.context))
    }

    override fun show() {
        toast.show()
    }

    companion object {

        // swaps the view's context so the toast window goes through SafeWindowManager
        private fun injectContextField(view: View, context: Context) {
            try {
                // If the field is missing or cannot be set, the error is logged and reported. The
                // view then keeps its original context, and the toast still shows, only without
                // the guarded window manager.
                val field = View::class.java.getDeclaredField("mContext")
                field.isAccessible = true
                field[view] = context
            } catch (t: Throwable) {
                Timber.e(t)
                t.report()
            }

        }
    }
}
