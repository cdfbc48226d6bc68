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
     * consumed, even with no listener set. The listener runs once a press, on the key's release.
     */
    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                listener?.invoke()
            }
            return true
        }

        return super.dispatchKeyEventPreIme(event)
    }
}
