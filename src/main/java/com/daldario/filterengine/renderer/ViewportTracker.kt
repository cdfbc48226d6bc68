package com.daldario.filterengine.renderer

import com.daldario.filterengine.gl2.RotationUtils

/**
 * Sizes of a FilterProcessor: the input size (setInputSize) is the size frames are processed at
 * (targetWidth/targetHeight); the target size (setTargetSize) is the screen or encoder size
 * (outputWidth/outputHeight). Listeners hear every change.
 */
class ViewportTracker : Observable {
    private val listeners = mutableListOf<() -> Unit>()

    var targetWidth = 0
        private set
    var targetHeight = 0
        private set
    var outputWidth = 0
        private set
    var outputHeight = 0
        private set
    var rotation = 0
        private set

    /**
     * True when frames need no turn and have the screen's aspect, so they can be drawn straight to
     * the screen.
     */
    val isAspectMatched: Boolean
        get() = RotationUtils.normalizeAngle(rotation) == 0 && targetWidth.toLong() * outputHeight == targetHeight.toLong() * outputWidth

    fun setInputSize(width: Int, height: Int) {
        targetWidth = width
        targetHeight = height
        notifyListeners()
    }

    fun setTargetSize(width: Int, height: Int) {
        outputWidth = width
        outputHeight = height
        notifyListeners()
    }

    fun setRotation(rotation: Int) {
        this.rotation = rotation
        notifyListeners()
    }

    override fun addListener(listener: () -> Unit) {
        listeners += listener
    }

    private fun notifyListeners() {
        listeners.forEach { it() }
    }
}
