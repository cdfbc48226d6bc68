/*
 * Turns raw touches on an image button into a press-and-release gesture that a callback must
 * approve, and moves the front-sight cursor in and out to match. The touch listener is installed
 * at construction and rebuilt whenever the enabled state changes. The pair of `pressed` and
 * `enabled` picks the background color, icon, elevation and title in `updateAppearance`. A press
 * ends on finger up or cancel, which also notifies the callback. `release` can be called directly
 * and does not notify.
 */
package com.daldario.zongzi.ui.edit

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import carbon.widget.ImageView
import com.daldario.zongzi.R

class AddButtonController(private val button: ImageView,
                          private val title: TextView,
                          private val frontSight: TracksFrontSight) {
    private var listener: AddButtonCallback? = null
    private var pressed: Boolean = false
    /**
     * Defaults to true, so `init` installs the active listener; the appearance is not applied
     * until the first real state change.
     */
    private var enabled: Boolean = true

    init {
        bindTouchListener()
    }

    fun getListener(): AddButtonCallback? {
        return listener
    }

    fun setListener(listener: AddButtonCallback?) {
        this.listener = listener
    }

    fun setEnabled(enabled: Boolean) {
        // An unchanged value returns early, so the button is not rebound or redrawn.
        if (enabled == this.enabled) {
            return
        }
        this.enabled = enabled
        bindTouchListener()
        updateAppearance()
    }

    private fun bindTouchListener() {
        // When disabled, the listener is null, which removes touch handling from the button.
        val onTouchListener = if (enabled) View.OnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // A press is accepted only if a callback exists and its `canPress` returns
                    // true; with no callback the comparison is false and nothing changes.
                    updatePressed(listener?.canPress() == true)
                    if (pressed) {
                        frontSight.showCursor()
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // An up or cancel without an accepted press is ignored, so `onRelease` fires
                    // at most once per accepted press, after the state is reset and the cursor is
                    // hidden.
                    if (pressed) {
                        release()
                        listener?.onRelease()
                    }
                }
            }
            // Every event is consumed, including moves and refused presses.
            true
        } else null

        button.setOnTouchListener(onTouchListener)
    }

    private fun updateAppearance() {
        val backgroundColor = when {
            enabled -> when {
                pressed -> R.color.edit_add_element_button_pressed_color
                else -> R.color.edit_add_element_button_enable_color
            }
            else -> R.color.edit_add_element_button_disable_color
        }
        button.setBackgroundColor(ContextCompat.getColor(button.context, backgroundColor))
        // The pressed icon is also shown when the button is disabled.
        button.setImageResource(if (enabled && !pressed) R.drawable.ic_edit_plus else R.drawable.ic_edit_plus_pressed)
        button.elevation = if (enabled) button.context.resources.getDimension(R.dimen.shadow_elevation) else 0f

        val titleColor = if (enabled) R.color.app_main_color else android.R.color.transparent
        title.setTextColor(ContextCompat.getColor(title.context, titleColor))
        // The title text follows only `pressed`; when disabled, the title is still set but its
        // color is transparent.
        title.setText(if (pressed) R.string.edit_release_to_edit else R.string.edit_long_press_to_add_element)
    }

    private fun updatePressed(value: Boolean) {
        // Appearance is redrawn only when the value actually changes.
        if (pressed != value) {
            pressed = value
            updateAppearance()
        }
    }

    fun release() {
        updatePressed(false)
        frontSight.hideCursor()
    }

    interface AddButtonCallback {
        fun canPress(): Boolean
        fun onRelease()
    }
}
