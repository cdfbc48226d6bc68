package com.daldario.zongzi

/**
 * The attribute sets custom views read from their layouts, as R.styleable holds them.
 */
object StyleableRes {
    @JvmField
    val NavigationLayout: IntArray = R.styleable.NavigationLayout

    @JvmField
    val VideoTimelineView: IntArray = R.styleable.VideoTimelineView

    @JvmField
    val VideoTrimmingView: IntArray = R.styleable.VideoTrimmingView
}
