// Stand-in for Carbon's carbon.widget.ConstraintLayout (Carbon is served by no registry). The screens use it
// as a plain container inflated from layouts, so it is androidx ConstraintLayout with the inflation constructor.
package carbon.widget

import android.content.Context
import android.util.AttributeSet

open class ConstraintLayout(context: Context, attrs: AttributeSet?) :
    androidx.constraintlayout.widget.ConstraintLayout(context, attrs)
