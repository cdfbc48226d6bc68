package com.daldario.zongzi.ui.adjuster

/**
 * Keeps the ruler, the story board and the timeline at one time: scrolling one of them moves the
 * other two to its time, then reports it to the callback.
 */
class AdjusterChain(
    ruler: Adjuster,
    storyboard: Adjuster,
    timeline: Adjuster
) {
    private val adjusters = listOf(ruler, storyboard, timeline)

    fun setProgress(progress: Long) {
        adjusters.forEach { it.setProgress(progress) }
    }

    fun setAdjusterCallback(callback: Adjuster.Callback?) {
        adjusters.forEach { adjuster ->
            adjuster.adjusterCallback = object : Adjuster.Callback {
                override fun onAdjust(progress: Long, source: Any?) {
                    adjusters.forEach {
                        if (it !== adjuster) {
                            it.setProgress(progress)
                        }
                    }
                    callback?.onAdjust(progress, source)
                }
            }
        }
    }
}
