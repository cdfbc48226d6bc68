package com.daldario.zongzi.ui.adjuster

/**
 * A scrollable view that shows a time: TimeRulerView, StoryBoardView and VideoTimelineView.
 * setProgress moves it without reporting back; a scroll made by the user (state not 0) reports
 * its time through adjusterCallback.
 */
interface Adjuster {
    /**
     * 0: idle or moved by setProgress, 1: still moving after the finger left, 2: dragged.
     */
    var state: Int
    var adjusterCallback: Callback?

    fun setProgress(time: Long)

    interface Callback {
        /**
         * source is the adjuster that was scrolled.
         */
        fun onAdjust(progress: Long, source: Any?)
    }
}
