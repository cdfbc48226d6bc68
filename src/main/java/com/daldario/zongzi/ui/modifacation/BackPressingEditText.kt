package com.daldario.zongzi.ui.modifacation

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText
import com.daldario.zongzi.util.AppFonts

/**
 * Consumes the back key itself instead of letting the input method or activity handle it.
 */
class BackPressingEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs) {
    var listener: (() -> Unit)? = null

    init {
        typeface = AppFonts.regularOduda
    }

    /**
     * Runs before the input method sees the key, so back always reaches the listener and is
     * consumed, even with no listener set.
     */
    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            listener?.invoke()
            return true
        }

        return super.dispatchKeyEventPreIme(event)
    }
}
