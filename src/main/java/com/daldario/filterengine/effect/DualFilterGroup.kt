/*
 * Chains a FadeFilter and a ToneSharpenFilter over one input texture and returns the result in
 * outputFrame. Each setter routes its parameter to whichever of the two filters owns it. In bind,
 * each filter's shouldSkip decides whether that filter takes part. With both active, the fade
 * output passes through a lazily made transitionFrame into the tone pass. With one active, that
 * filter draws straight into outputFrame, and refresh releases both filters and both buffers.
 */
package com.daldario.filterengine.effect

import com.daldario.filterengine.gl2.FrameCapture
import com.daldario.filterengine.layer.Tunable
import com.daldario.filterengine.texture.FrameBufferPool
import com.daldario.filterengine.texture.TextureInput

class DualFilterGroup : ColorParameters, Tunable {
    private val fadeFilter = FadeFilter()
    private val toneSharpenFilter = ToneSharpenFilter()
    private val outputFrame = FrameBufferPool()
    /**
     * Created only when both filters draw in the same pass, so it stays null as long as one of
     * them is skipped.
     */
    private var transitionFrame: FrameBufferPool? = null


    /**
     * Releases in the reverse order of the draw chain; transitionFrame may still be null here,
     * hence the safe call.
     */
    override fun refresh() {
        // Release filters
        toneSharpenFilter.release()
        fadeFilter.release()

        // Release frame buffers
        transitionFrame?.release()
        outputFrame.release()
    }

    // bind function
    override fun bind(drivingInputGetter: (String, Int) -> TextureInput): FrameBufferPool {
        val drivingInput = drivingInputGetter("", 1)[0]
        val width = drivingInput.getWidth()
        val height = drivingInput.getHeight()
        // Sized from the first input on every call, so the output follows the input's dimensions.
        outputFrame.ensureSize(width, height)

        // If both filters skip, no branch matches and outputFrame is returned sized but not drawn.
        when {
            !fadeFilter.shouldSkip() && !toneSharpenFilter.shouldSkip() -> {
                val toneMapBuffer = obtainTransitionFrame(width, height)
                fadeFilter.draw(toneMapBuffer, drivingInput)
                toneSharpenFilter.draw(outputFrame, toneMapBuffer[0])
            }
            fadeFilter.shouldSkip() -> {
                toneSharpenFilter.draw(outputFrame, drivingInput)
            }
            toneSharpenFilter.shouldSkip() -> {
                fadeFilter.draw(outputFrame, drivingInput)
            }
        }

        // A non-empty cacheKey triggers one PNG capture at this size and is then cleared, so each
        // key set leads to a single capture.
        cacheKey?.takeUnless {
            it.isNullOrEmpty()
        }?.also {
            FrameCapture.saveToPng(width, height, it)
            cacheKey = null
        }

        return outputFrame
    }

    private var cacheKey: String? = null
    override val isActive: Boolean
        get() = fadeFilter.shouldSkip() && toneSharpenFilter.shouldSkip()

    override fun setHighlights(value: Float) {
        toneSharpenFilter.highlights.setValue(value)
    }

    override fun setTint(value: Float) {
        toneSharpenFilter.tint.setValue(value)
    }

    override fun setSharpness(value: Float) {
        toneSharpenFilter.sharpness.setValue(value)
    }

    override fun setShadows(value: Float) {
        toneSharpenFilter.shadows.setValue(value)
    }

    override fun setSaturation(value: Float) {
        fadeFilter.saturation.setValue(value)
    }

    override fun setNoise(value: Float) {
        fadeFilter.noise.setValue(value)
    }

    override fun setTemperature(value: Float) {
        toneSharpenFilter.temperature.setValue(value)
    }

    override fun setGamma(value: Float) {
        fadeFilter.gamma.setValue(value)
    }

    override fun setContrast(value: Float) {
        fadeFilter.contrast.setValue(value)
    }

    override fun setFade(value: Float) {
        fadeFilter.fade.setValue(value)
    }

    override fun setVignette(value: Float) {
        toneSharpenFilter.vignette.setValue(value)
    }

    private fun obtainTransitionFrame(
        textureWidth: Int,
        textureHeight: Int
    ): FrameBufferPool {
        if (transitionFrame == null) {
            transitionFrame = FrameBufferPool(
                1
            )
        }

        val frame = transitionFrame!!

        // The size check runs after the pool is created, so the pool stays allocated even when
        // this throws.
        if (textureWidth == 0 || textureHeight == 0) {
            throw IllegalStateException("Can't create transitional frame buffer")
        }

        frame.ensureSize(textureWidth, textureHeight)

        return frame
    }
}
