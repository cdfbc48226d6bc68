package kotlinx.android.synthetic.main.activity_launcher

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.daldario.zongzi.R

// Views of layout/activity_launcher.xml, as the Kotlin Android Extensions plugin (gone from
// Kotlin 2) made them for `import kotlinx.android.synthetic.main.activity_launcher.*`.

val Activity.tutorial: TextView get() = findViewById(R.id.tutorial)

val Activity.settings: TextView get() = findViewById(R.id.settings)

val Activity.newArtwork: TextView get() = findViewById(R.id.newArtwork)

val Activity.projects: TextView get() = findViewById(R.id.projects)

val Activity.projectCount: TextView get() = findViewById(R.id.projectCount)

val Activity.container: LinearLayout get() = findViewById(R.id.container)
