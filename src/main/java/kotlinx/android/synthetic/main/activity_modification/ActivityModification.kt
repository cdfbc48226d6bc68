/*
 * Each extension property calls findViewById again on every read, caching nothing, so it finds its
 * view only once the activity's content view holds that id, and gives the view under the
 * property's declared type.
 */
package kotlinx.android.synthetic.main.activity_modification

import android.app.Activity
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.daldario.zongzi.R
import com.daldario.zongzi.ui.modifacation.BackPressingEditText
import com.daldario.zongzi.ui.template.LabelSpritePreviewView

// Views of layout/activity_modification.xml, as the Kotlin Android Extensions plugin (gone from
// Kotlin 2) made them for `import kotlinx.android.synthetic.main.activity_modification.*`.

val Activity.root: ConstraintLayout get() = findViewById(R.id.root)

/**
 * previewView and contentView have the app's own view types, so calls on them reach those types'
 * members without a cast.
 */
val Activity.previewView: LabelSpritePreviewView get() = findViewById(R.id.previewView)

val Activity.contentView: BackPressingEditText get() = findViewById(R.id.contentView)

val Activity.confirmView: TextView get() = findViewById(R.id.confirmView)

val Activity.checkedTextView: CheckedTextView get() = findViewById(R.id.checkedTextView)

val Activity.styleList: RecyclerView get() = findViewById(R.id.styleList)
