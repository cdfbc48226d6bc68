/*
 * Lets the user edit a text label's content and style while a preview redraws after each change,
 * then returns the edit to the caller as an activity result. Intent extras supply the starting
 * style id, the editable text and the previewed text. The preview wraps its text using a character
 * size derived from the video dimensions. Leaving by any path runs finish, which always sets a
 * result, and only the confirm button makes it RESULT_OK. A layout listener, registered in
 * onResume, pads the root view so the keyboard does not cover it.
 */
package com.daldario.zongzi.activity

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import com.daldario.zongzi.R
import com.daldario.zongzi.bubble.label.TextLabel
import com.daldario.zongzi.bubble.label.wrapLines
import com.daldario.zongzi.bubble.label.getCharSize
import com.daldario.zongzi.entity.element.TextStyles
import com.daldario.zongzi.ui.modifacation.StyleListAdapter
import com.daldario.zongzi.util.setOnSingleClickListener
import kotlinx.android.synthetic.main.activity_modification.*

class ModificationActivity : BaseActivity() {

    // Falls back to style "1" when the caller passes no style id.
    private val initialStyleId: String by lazy { intent.getStringExtra("style_id") ?: "1" }
    private val clickToEditPlaceholder: String by lazy { getString(R.string.click_to_edit) }
    private val originalContent: String? by lazy { intent.getStringExtra("original_content") }
    private val displayContent: String? by lazy { intent.getStringExtra("display_content") }
    private val charSize: Int by lazy {
        // Missing dimensions default to 1 each, so getCharSize still receives a complete pair.
        val width = intent.getIntExtra("video_width", 1)
        val height = intent.getIntExtra("video_height", 1)
        Pair(width, height).getCharSize()
    }
    private val sprite: TextLabel by lazy {
        TextLabel.create((displayContent ?: clickToEditPlaceholder).wrapLines(charSize))
    }
    private val imm: InputMethodManager by lazy { getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

    // Only the confirm button sets this, and returnResult reads it to choose RESULT_OK over
    // RESULT_CANCELED.
    private var confirmed = false

    // Pads the bottom of the root view by the height covered by the soft keyboard
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        root.getWindowVisibleDisplayFrame(rect)
        // Example: root height 2000, no padding and a visible frame of 1200 give padding 800. On
        // the next layout, 2000 minus 800 equals 1200, so the padding is not set again.
        if (root.height - root.paddingBottom != rect.height()) {
            root.setPadding(0, 0, 0, root.height - rect.height())
        }
        previewView.post { previewView.invalidate() }
    }

    override fun getBackgroundColor(): Int {
        return R.color.white
    }

    override fun isTransparentStatusBar(): Boolean {
        return true
    }

    override fun finish() {
        // The result is set before super.finish so that it goes out with this activity.
        returnResult()
        super.finish()
        imm.hideSoftInputFromWindow(root.windowToken, 0)
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0, 0)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modification)

        // Removing it here, before onResume adds it, keeps the listener registered at most once.
        root.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)

        contentView.listener = {
            finish()
        }
        contentView.setText(originalContent)
        // Places the cursor after any existing text, or at 0 when there is none.
        contentView.setSelection(originalContent?.length ?: 0)
        contentView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // An emptied field previews the placeholder, but getContentText returns null for
                // that same state.
                val content = s.toString().ifEmpty { clickToEditPlaceholder }
                sprite.content = content.wrapLines(charSize)
                previewView.invalidate()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
            }
        })
        confirmView.setOnSingleClickListener {
            confirmed = true
            finish()
        }

        // Applies the starting style; later picks in the list reload the style through
        // selectionListener.
        sprite.loadSticker(TextStyles.findById(initialStyleId))

        previewView.setSprite(sprite)

        checkedTextView.isChecked = false
        checkedTextView.setOnClickListener {
            checkedTextView.toggle()
        }

        styleList.let {
            StyleListAdapter(it).apply {
                selectedStyleId = initialStyleId
                selectionListener = { styleId ->
                    sprite.loadSticker(TextStyles.findById(styleId))
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // A pause ends editing at once. The result stays RESULT_CANCELED unless confirm was
        // already pressed.
        finish()
    }

    override fun onResume() {
        super.onResume()

        root.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        showSoftInput()
    }

    private fun getContentText(): String? =
        contentView.text.toString().takeIf { it.isNotEmpty() }

    private fun returnResult() {
        val result = if (confirmed) RESULT_OK else RESULT_CANCELED
        val resultData = Intent().apply {
            putExtra("style_id", sprite.elementId)
            // Null when the field is empty, unlike display_content, which then carries the wrapped
            // placeholder.
            putExtra("original_content", getContentText())
            putExtra("display_content", sprite.content)
            putExtra("apply_to_all", checkedTextView.isChecked)
        }
        setResult(result, resultData)
    }

    private fun showSoftInput() {
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    companion object

}
