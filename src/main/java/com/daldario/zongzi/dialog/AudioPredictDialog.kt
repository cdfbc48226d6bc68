/*
 * Bottom sheet offering a cancel button and a start button, built through create and shown through
 * show. create stores the fragment manager and then runs the caller's block, which is where
 * onConfirm is set. Both buttons hide the sheet, but only the start button then runs onConfirm.
 */
package com.daldario.zongzi.dialog

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import com.daldario.zongzi.R
import com.daldario.zongzi.util.setOnSingleClickListener

class AudioPredictDialog : BottomSheetDialogBase() {
    var onConfirm: (() -> Unit)? = null

    companion object {
        fun create(
            fragmentManager: FragmentManager,
            block: AudioPredictDialog.() -> Unit
        ): AudioPredictDialog {
            return AudioPredictDialog().apply {
                setManager(fragmentManager)
                // The block runs after setManager, so it can set onConfirm or swap the manager
                // before show is called.
                this.run(block)
            }
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): ViewGroup {
        return inflater.inflate(R.layout.dialog_audio_predict, container, false) as ViewGroup
    }

    override fun initViews() {
        view!!.findViewById<TextView>(R.id.cancel).setOnClickListener {
            hideSheet()
        }
        view!!.findViewById<ConstraintLayout>(R.id.startPredict).setOnSingleClickListener {
            hideSheet()
            onConfirm?.invoke()
        }
    }

    fun show() {
        // Nothing is shown when no manager was set, for example when the dialog was built with its
        // constructor instead of create.
        getDialogManager()?.let {
            show(it, "AudioPredictDialog")
        }
    }
}
