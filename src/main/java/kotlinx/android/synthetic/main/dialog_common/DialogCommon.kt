package kotlinx.android.synthetic.main.dialog_common

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.daldario.zongzi.R

// Views of layout/dialog_common.xml in a fragment's view, as the Kotlin Android Extensions plugin
// (gone from Kotlin 2) made them for `import kotlinx.android.synthetic.main.dialog_common.*`.

val Fragment.tipsView: TextView get() = requireView().findViewById(R.id.tipsView)

val Fragment.confirmButton: TextView get() = requireView().findViewById(R.id.confirmButton)

val Fragment.cancelButton: TextView get() = requireView().findViewById(R.id.cancelButton)
