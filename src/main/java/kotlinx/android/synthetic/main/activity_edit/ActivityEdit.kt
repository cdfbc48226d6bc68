package kotlinx.android.synthetic.main.activity_edit

import android.app.Activity
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daldario.zongzi.R
import com.daldario.zongzi.ui.NavigationLayout
import com.daldario.zongzi.ui.edit.TipsProgressView
import com.daldario.zongzi.ui.scene.SceneContainer
import com.daldario.zongzi.ui.template.TemplateView

// Views of layout/activity_edit.xml, as the Kotlin Android Extensions plugin (gone from Kotlin 2)
// made them for `import kotlinx.android.synthetic.main.activity_edit.*`.

val Activity.back: TextView get() = findViewById(R.id.back)

val Activity.compositeButton: TextView get() = findViewById(R.id.compositeButton)

val Activity.liveWindow: TextureView get() = findViewById(R.id.liveWindow)

val Activity.templateView: TemplateView get() = findViewById(R.id.templateView)

val Activity.play: ImageView get() = findViewById(R.id.play)

val Activity.sceneContainer: SceneContainer get() = findViewById(R.id.sceneContainer)

val Activity.navigationLayout: NavigationLayout get() = findViewById(R.id.navigationLayout)

val Activity.cover: View get() = findViewById(R.id.cover)

val Activity.progressBar: TipsProgressView get() = findViewById(R.id.progressBar)

// The automatic-subtitles button of the track scene (layout/scene_track.xml), which SceneContainer
// inflates into this screen.
val Activity.autoPredictLayout: ConstraintLayout get() = findViewById(R.id.autoPredictLayout)
