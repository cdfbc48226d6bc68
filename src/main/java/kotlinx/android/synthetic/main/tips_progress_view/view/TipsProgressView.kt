package kotlinx.android.synthetic.main.tips_progress_view.view

import android.view.View
import android.widget.TextView
import com.daldario.zongzi.R
import com.daldario.zongzi.ui.widget.DynamicProgressView

// Views of layout/tips_progress_view.xml inside a view, as the Kotlin Android Extensions plugin
// (gone from Kotlin 2) made them for `import kotlinx.android.synthetic.main.tips_progress_view.view.*`.

val View.tipsView: TextView get() = findViewById(R.id.tipsView)

val View.cancelView: TextView get() = findViewById(R.id.cancelView)

val View.progressView: DynamicProgressView get() = findViewById(R.id.progressView)
