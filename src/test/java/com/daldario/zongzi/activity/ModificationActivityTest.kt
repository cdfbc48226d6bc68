/*
 * Tests ModificationActivity on a fresh activity per test method, since JUnit makes a new instance
 * for each. The intent carries a 1280×720 video size and style id "1". The first test types text,
 * picks a style, toggles the check and confirms, then reads the result code and extras through the
 * activity's shadow. The other tests cover back on the activity, which must leave the result
 * cancelled, and the text field's back key, whose listener must fire once per press.
 */
package com.daldario.zongzi.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.entity.element.TextStyles
import com.daldario.zongzi.ui.modifacation.BackPressingEditText
import com.daldario.zongzi.ui.modifacation.StyleItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModificationActivityTest {
    /**
     * The property initializer runs setup() again for every test method, on its own instance.
     */
    private val editor = Robolectric.buildActivity(
        ModificationActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ModificationActivity::class.java)
            .putExtra("video_width", 1280).putExtra("video_height", 720).putExtra("style_id", "1")
    ).setup().get()

    @Test
    fun `the editor previews the typed text, lists the styles and returns them on confirm`() {
        val list = editor.findViewById<RecyclerView>(R.id.styleList)
        // measure(0, 0) passes UNSPECIFIED specs. The 10 000 px wide layout gives the list room to
        // lay out children, so getChildAt(0) and getChildAt(2) exist.
        list.measure(0, 0); list.layout(0, 0, 10_000, 200)
        shadowOf(Looper.getMainLooper()).idle()
        // The style list and the adapter must agree at 21 entries.
        assertEquals(21, TextStyles.count)
        assertEquals(21, list.adapter!!.itemCount)
        assertTrue((list.getChildAt(0) as StyleItemView).selected)

        editor.findViewById<EditText>(R.id.contentView).setText("Hello")
        // Picking the child at position 2 should make the result carry the id of
        // TextStyles.getStyle(2) instead of the starting "1".
        list.getChildAt(2).performClick()
        // One click must leave the check set, because apply_to_all is asserted true below.
        editor.findViewById<CheckedTextView>(R.id.checkedTextView).performClick()
        editor.findViewById<View>(R.id.confirmView).performClick()

        val result = shadowOf(editor)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(TextStyles.getStyle(2)!!.id, result.resultIntent.getStringExtra("style_id"))
        assertEquals("Hello", result.resultIntent.getStringExtra("original_content"))
        assertEquals("Hello", result.resultIntent.getStringExtra("display_content"))
        assertTrue(result.resultIntent.getBooleanExtra("apply_to_all", false))
    }

    @Test
    fun `back leaves the result cancelled`() {
        editor.findViewById<EditText>(R.id.contentView).setText("Hello")
        // Typed text does not block closing, and the result stays RESULT_CANCELED.
        editor.onBackPressed()
        assertTrue(editor.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
    }

    @Test
    fun `one press of the back key in the text field closes the editor once`() {
        val field = editor.findViewById<BackPressingEditText>(R.id.contentView)
        var closes = 0
        field.listener = { closes++ }
        // One back press is an ACTION_DOWN followed by an ACTION_UP. The listener must fire for
        // only one of them, so closes ends at 1.
        field.dispatchKeyEventPreIme(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        field.dispatchKeyEventPreIme(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, closes)
    }
}
