/*
 * Base for bottom-sheet dialog fragments whose subclasses supply the content view and wire its
 * widgets. onCreate applies the sheet style, and onCreateView inflates the content through
 * createContentView and tints the navigation bar to match it. onActivityCreated then calls
 * initViews, sizes the sheet to the content's measured height and applies cancelability. The
 * content's parent and its BottomSheetBehavior are resolved lazily, so they must not be touched
 * before contentView exists and has been attached. hideSheet closes the sheet by sliding it to the
 * hidden state, and the dismiss callback fires from onDismiss.
 */
package com.daldario.zongzi.dialog

import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.daldario.zongzi.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BottomSheetDialogBase : BottomSheetDialogFragment() {
    /**
     * Assigned in onCreateView; reading it earlier throws, since it is lateinit.
     */
    lateinit var contentView: ViewGroup
    private var onDismissCallback: (() -> Unit)? = null
    private var dialogManager: FragmentManager? = null
    private var cancelable = true

    /**
     * The sheet container that holds contentView. It only exists once the dialog has attached the
     * content, which is why it is lazy and first used in onActivityCreated.
     */
    private val parent by lazy {
        contentView.parent as View
    }
    /**
     * Made hideable so that hideSheet can move the sheet to STATE_HIDDEN.
     */
    private val behavior by lazy {
        val behavior = BottomSheetBehavior.from(parent)
        behavior.isHideable = true
        behavior
    }

    fun getDialogManager(): FragmentManager? {
        return dialogManager
    }

    fun setManager(manager: FragmentManager?) {
        this.dialogManager = manager
    }

    fun setOnDismiss(block: (() -> Unit)?) {
        onDismissCallback = block
    }

    /**
     * Cancelability is set to true before the state change, so a sheet that was opened as
     * non-cancelable can still be hidden this way.
     */
    fun hideSheet() {
        isCancelable = true
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun applyCancelable() {
        isCancelable = cancelable
    }

    /**
     * The peek height and the container height both take the content's measured height, so
     * collapsing shows the whole content and no empty space. For example, content measuring 600 px
     * gives a 600 px container that peeks at 600 px.
     */
    private fun configureSheet() {
        parent.setBackgroundResource(android.R.color.transparent)

        // 填充内容能多高就多高
        val maxHeight = measureContentHeight()
        behavior.peekHeight = maxHeight
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        // The cast relies on the sheet container sitting inside the dialog's CoordinatorLayout.
        // Reassigning layoutParams makes the new height take effect.
        val params = parent.layoutParams as CoordinatorLayout.LayoutParams
        params.height = maxHeight
        parent.layoutParams = params
    }

    /**
     * Measures at the exact screen width with an unspecified height, which yields the content's
     * natural height at full width. The width comes from the context's display metrics, and the
     * method throws when the context is not a ContextThemeWrapper.
     */
    private fun measureContentHeight(): Int {
        context!!.run {
            if (this is ContextThemeWrapper) {
                val dm = this.resources.displayMetrics
                contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                return contentView.measuredHeight
            } else {
                throw RuntimeException("getScreenWidth : the context should be ContextThemeWrapper")
            }
        }
    }

    /**
     * initViews runs before the sheet is measured, so any text or visibility it sets counts toward
     * the height. Cancelability is applied last.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        configureSheet()
        applyCancelable()
    }

    /**
     * 获得自定义的style
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogStyle)
    }

    /**
     * The stored callback runs after the fragment's own dismissal handling.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissCallback?.invoke()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Fullscreen window; from Android O the navigation bar is also flagged as light, so it
        // draws dark icons.
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        contentView = createContentView(inflater, container)
        // 导航栏颜色
        val color = contentView.background.let {
            if (it is ColorDrawable) {
                it.color
            } else {
                ContextCompat.getColor(context!!, R.color.white)
            }
        }
        dialog?.window?.navigationBarColor = color

        return contentView
    }

    abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup?): ViewGroup

    abstract fun initViews()
}
