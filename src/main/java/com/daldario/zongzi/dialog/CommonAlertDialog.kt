/*
 * Alert dialog fragment that shows a message with a confirm button and an optional cancel button.
 * Callers configure it through create, whose block sets the public fields before show is called.
 * onCreateView inflates the layout and colors the navigation bar, and onActivityCreated then
 * copies the fields into the views, so fields changed after that point are not shown. Each button
 * dismisses the dialog before running its own callback, and the onDismiss callback also fires when
 * a button closes it.
 */
package com.daldario.zongzi.dialog

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.daldario.zongzi.R
import com.daldario.zongzi.util.visible

class CommonAlertDialog : DialogFragment() {

    private var rootView: ViewGroup? = null
    private var fragmentManager: FragmentManager? = null
    /**
     * Zero means unset; onCreateView then falls back to gray_background.
     */
    private var backgroundColorRes = 0
    /**
     * When true, a click on the view with id root dismisses the dialog. When false, the dialog is
     * made non-cancelable, so back presses and outside touches do not close it.
     */
    var closable = true
    var message = ""
    var confirmText = ""
    /**
     * The cancel button is only labelled, made visible and wired when this is non-null. Otherwise
     * it keeps the layout's default visibility.
     */
    var cancelText: String? = null
    var onCancel: (() -> Unit)? = null
    var onConfirm: (() -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    fun setManager(fragmentManager: FragmentManager?) {
        this.fragmentManager = fragmentManager
    }

    fun setBackgroundColorRes(backgroundColorRes: Int) {
        this.backgroundColorRes = backgroundColorRes
    }

    /**
     * Does nothing when no manager was set.
     */
    fun show() {
        fragmentManager?.run {
            this@CommonAlertDialog.show(this, "CommonAlertDialog")
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        // For example, the default 0 resolves to R.color.gray_background, while any other resource
        // id is used as given.
        val colorId = if (backgroundColorRes == 0) {
            R.color.gray_background
        } else {
            backgroundColorRes
        }
        dialog?.window?.navigationBarColor = ContextCompat.getColor(context!!, colorId)

        rootView = inflater.inflate(R.layout.alert_dialog_common, container, false) as ViewGroup
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (closable) {
            rootView?.findViewById<View>(R.id.root)?.setOnClickListener {
                dismiss()
            }
        } else {
            dialog?.setCancelable(false)
        }
        rootView?.findViewById<TextView>(R.id.contentView)?.text = message

        cancelText?.let {
            rootView?.findViewById<TextView>(R.id.cancelView)?.run {
                text = it
                visible = true
                setOnClickListener {
                    dismiss()
                    onCancel?.invoke()
                }
            }
        }

        rootView?.findViewById<TextView>(R.id.confirmView)?.run {
            text = confirmText
            setOnClickListener {
                // dismiss is called before the callback, so a callback that opens another dialog
                // does so while this one is already closing.
                dismiss()
                onConfirm?.invoke()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CommonAlertDialogStyle)
    }

    companion object {
        fun create(
            fragmentManager: FragmentManager,
            block: CommonAlertDialog.() -> Unit
        ): CommonAlertDialog {
            // The block runs after setManager, so the fields it sets are in place before show and
            // before the views are bound.
            return CommonAlertDialog().apply {
                setManager(fragmentManager)
                this.run(block)
            }
        }
    }
}
