// Stand-in for Carbon's carbon.widget.ImageView (Carbon is served by no registry). The screens use it as a
// plain image button inflated from layouts, so it is android.widget.ImageView with the inflation constructor.
package carbon.widget

import android.content.Context
import android.util.AttributeSet

open class ImageView(context: Context, attrs: AttributeSet?) : android.widget.ImageView(context, attrs)
