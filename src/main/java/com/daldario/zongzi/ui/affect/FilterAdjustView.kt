/*
 * Lets the user adjust one filter with a slider plus cancel and confirm buttons, and reports back
 * through FilterAdjustCallback. Slider moves update sliderProgress and are passed on as they
 * happen. Confirm reports the latest slider value, and cancel reports the value the view started
 * with.
 */
package com.daldario.zongzi.ui.affect

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daldario.zongzi.R
import com.daldario.zongzi.ui.widget.SeekBarView

class FilterAdjustView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private var originalProgress: Int = 0
    private var sliderProgress: Int = 0

    var filterName: String = ""
        set(value) {
            field = value
            findViewById<TextView>(R.id.name).text = field
        }

    /**
     * Setting this resets both the remembered starting value and the current slider value. For
     * example, with progress = 40 and a slide to 70, confirm sends 70 and cancel sends 40.
     */
    var progress: Int = 0
        set(value) {
            field = value
            originalProgress = value
            sliderProgress = value
            findViewById<SeekBarView>(R.id.seekBarView).setProgress(field)
        }

    var callback: FilterAdjustCallback? = null

    /**
     * The listeners are attached here because the child views can only be found after inflation
     * finishes.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<ImageView>(R.id.cancel).setOnClickListener { callback?.onCancel(originalProgress) }
        findViewById<ImageView>(R.id.confirm).setOnClickListener { callback?.onConfirm(sliderProgress) }
        findViewById<SeekBarView>(R.id.seekBarView).callback = object : SeekBarView.OnProgressChangeListener {
            override fun onProgressChanged(value: Int) {
                sliderProgress = value
                callback?.onSliderChanged(sliderProgress)
            }
        }
    }

    interface FilterAdjustCallback {
        fun onSliderChanged(progress: Int)
        fun onConfirm(progress: Int)
        fun onCancel(progress: Int)
    }
}
