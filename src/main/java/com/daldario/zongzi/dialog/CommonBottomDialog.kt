/*
 * Bottom-sheet confirmation dialog: setters store the tip text, tip color, button labels, confirm
 * background and click callbacks in fields, and initViews applies them to the views. The companion
 * create attaches the fragment manager and then runs the caller's configuration block. After that,
 * showDialog or show displays the sheet under a fixed tag. Each visible button first hides the
 * sheet and then invokes its callback.
 */
package com.daldario.zongzi.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.daldario.zongzi.R
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.util.visible
import kotlinx.android.synthetic.main.dialog_common.*

class CommonBottomDialog: BottomSheetDialogBase() {
    // Inflated with attachToRoot false, so group only supplies layout params and the returned view
    // is not yet added anywhere.
    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?): ViewGroup =
        inflater.inflate(R.layout.dialog_common, group, false) as ViewGroup

    private var tips: String? = null
    // Holds a color resource ID, which ContextCompat.getColor turns into a color when the views
    // are built.
    private var tipsColor = R.color.app_main_color

    // Defaults to the app's cancel string, so the cancel button appears unless a caller passes
    // null to setCancelText.
    private var cancelText: String? = ZongziApplication.instance.getString(R.string.cancel)
    // Null by default, so the confirm button is left as the layout defines it unless
    // setConfirmText gives it a label.
    private var confirmText: String? = null

    private var confirmBackground = R.drawable.shape_round_rect_main_color

    private var cancelAction: (() -> Unit)? = null
    private var confirmAction: (() -> Unit)? = null

    override fun initViews() {
        // With no tips, the view's visibility and text are left as the layout defines them.
        if (tips != null) {
            tipsView.visible = true
            tipsView.setTextColor(ContextCompat.getColor(context!!, tipsColor))
            tipsView.text = tips
        }

        confirmText?.let {
            confirmButton.visible = true
            confirmButton.setBackgroundResource(confirmBackground)
            confirmButton.text = it
            confirmButton.setOnClickListener {
                hideSheet()
                // The action is read through the getter at click time, so an action set after the
                // views are built is still used.
                getConfirmAction()?.invoke()
            }
        }

        cancelText?.let {
            cancelButton.visible = true
            cancelButton.text = it
            cancelButton.setOnClickListener {
                hideSheet()
                getCancelAction()?.invoke()
            }
        }
    }

    fun setCancelText(text: String?) {
        this.cancelText = text
    }

    fun setConfirmText(text: String?) {
        this.confirmText = text
    }

    fun setConfirmBackground(resId: Int) {
        this.confirmBackground = resId
    }

    // Shows this dialog if a fragment manager is available.
    fun showDialog() {
        getDialogManager()?.let {
            show(it, "CommonBottomDialog")
        }
    }

    fun show() = showDialog()

    fun setTips(text: String?) {
        this.tips = text
    }

    fun setTipsColor(colorRes: Int) {
        this.tipsColor = colorRes
    }

    fun getCancelAction(): (() -> Unit)? = cancelAction

    fun getConfirmAction(): (() -> Unit)? = confirmAction

    fun setCancelAction(action: (() -> Unit)?) {
        this.cancelAction = action
    }

    fun setConfirmAction(action: (() -> Unit)?) {
        this.confirmAction = action
    }

    companion object {
        fun create(fragmentManager: FragmentManager, block: (CommonBottomDialog.() -> Unit)): CommonBottomDialog {
            return CommonBottomDialog().apply {
                // block runs after the manager is set. The fields it sets take effect only
                // because they are read when the views are built, not at construction.
                setManager(fragmentManager)
                block(this)
            }
        }
    }
}
