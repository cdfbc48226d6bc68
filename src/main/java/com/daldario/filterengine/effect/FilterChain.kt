package com.daldario.filterengine.effect

import android.graphics.Bitmap
import com.daldario.filterengine.texture.BitmapTexture
import com.daldario.filterengine.texture.FrameBufferPool
import com.daldario.filterengine.texture.RenderTarget
import com.daldario.filterengine.texture.Texture

class FilterChain : BitmapParameters {
    private val blurPass = GaussianBlurFilter()
    private val radialBlur = RadialBlurFilter()
    private val watermarkPass = WatermarkFilter()
    private val rgbShift = RgbShiftFilter()
    private val frameState = FrameState()
    private var watermarkTexture: BitmapTexture? = null
    private var intensity = 0f
    private var enabled = false

    /**
     * Either a zero intensity or enabled set to false turns off the whole blur stage.
     */
    private val isBypassed get() = intensity == 0f || !enabled

    private val isRgbShiftIdentity get() = rgbShift.shouldSkip()

    private val hasNoWatermark get() = watermarkTexture == null

    /**
     * When this is true, render draws nothing, so finalOutput keeps whatever it held.
     */
    val isIdentity
        get() = isBypassed &&
                hasNoWatermark && isRgbShiftIdentity

    override fun setBlurCenterY(value: Float) {
        radialBlur.centerY.setValue(value)
    }

    override fun setBlurRadius(value: Float) {
        radialBlur.radius.setValue(value)
    }

    override fun setRgbShift(value: Float) {
        rgbShift.shift.setValue(value)
    }

    override fun setBlurCenterX(value: Float) {
        radialBlur.centerX.setValue(value)
    }

    override fun setBlurIntensity(value: Float) {
        intensity = value
    }

    fun getBlurIntensity(): Float {
        return intensity
    }

    override fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    override fun setImage(bitmap: Bitmap?) {
        if (bitmap == null) {
            // A null image frees the texture and turns the watermark pass off. A non-null image
            // reuses the existing texture.
            watermarkTexture?.release()
            watermarkTexture = null
        } else {
            val texture = watermarkTexture ?: BitmapTexture(false, false).also { watermarkTexture = it }
            texture.upload(bitmap)
        }
    }

    fun reset() {
        blurPass.release()
        radialBlur.release()
        rgbShift.release()
        watermarkPass.release()
        frameState.release()
        watermarkTexture?.release()
        watermarkTexture = null
    }

    /**
     * Each active stage pops exactly one output, in blur, rgb shift, watermark order, matching the
     * count built in prepare. An extra or missing pop would send a stage to the wrong target.
     */
    fun render(input: Texture, finalOutput: RenderTarget) {
        frameState.prepare(input, finalOutput)
        if (!isBypassed) {
            // Two passes run at size 1, then two at intensity × 5 / 100. Intensity 100 gives blur
            // size 5.
            blurPass.setDirection(1)
            blurPass.setBlurSize(1f)
            blurPass.draw(frameState.getBuffer(), frameState.takeInput())

            blurPass.setDirection(0)
            blurPass.setBlurSize(1f)
            blurPass.draw(frameState.getBuffer(), frameState.takeInput())

            blurPass.setDirection(0)
            blurPass.setBlurSize(intensity * 5f / 100)
            blurPass.draw(frameState.getBuffer(), frameState.takeInput())

            // When the radial blur is skipped, the last blur pass writes the stage output.
            // Otherwise that pass writes to the buffer, and the radial blur writes the output
            // while also reading the untouched source.
            if (radialBlur.shouldSkip()) {
                blurPass.setDirection(1)
                blurPass.setBlurSize(intensity * 5f / 100)
                blurPass.draw(frameState.popOutput(), frameState.takeInput())
            } else {
                blurPass.setDirection(1)
                blurPass.setBlurSize(intensity * 5f / 100)
                blurPass.draw(frameState.getBuffer(), frameState.takeInput())
                radialBlur.drawFrame(
                    frameState.popOutput(),
                    frameState.takeInput(),
                    input
                )
            }
        }
        if (!isRgbShiftIdentity) {
            rgbShift.draw(
                frameState.popOutput(),
                frameState.takeInput()
            )
        }
        if (!hasNoWatermark) {
            val output = frameState.popOutput()
            val texture = frameState.takeInput()
            val watermark = watermarkTexture ?: throw NullPointerException()
            watermarkPass.drawFrame(output, texture, watermark)
        }
    }

    private inner class FrameState {

        private lateinit var input: Texture
        private var buffer: FrameBufferPool? = null
        private var inputTaken = false
        private val outputs = mutableListOf<RenderTarget>()

        private fun Boolean.toInt() = if (this) 1 else 0

        fun prepare(input: Texture, output: RenderTarget) {
            this.input = input
            inputTaken = false
            outputs.clear()
            // A buffer is needed for the blur's inner passes, or when rgb shift and watermark both
            // run. A single rgb shift or watermark pass reads the input and writes the output
            // directly.
            if (!isBypassed || (!isRgbShiftIdentity && !hasNoWatermark)) {
                resizeBuffer(input.getWidth(), input.getHeight())
            }
            // Example: with all three stages active the list is [finalOutput, buffer, buffer].
            // Blur and rgb shift get the buffer, and watermark gets finalOutput.
            val count =
                (!isBypassed).toInt() + (!isRgbShiftIdentity).toInt() + (!hasNoWatermark).toInt()

            // One target per active pass; outputs are popped from the end, so the last pass gets the final output
            for (i in count downTo 1) {
                if (outputs.size == 0) {
                    outputs.add(output)
                } else {
                    outputs.add(getBuffer())
                }
            }
        }

        // The first pass reads the source texture, later passes read the intermediate buffer
        fun takeInput(): Texture {
            if (!inputTaken) {
                inputTaken = true
                return input
            }
            return getBuffer()[0]
        }

        fun popOutput(): RenderTarget {
            // Throws NoSuchElementException if more passes pop than prepare counted.
            return outputs.last().also { outputs.removeAt(outputs.size - 1) }
        }

        fun getBuffer(): FrameBufferPool {
            // Throws when prepare never sized a buffer, which happens when only rgb shift or
            // only watermark runs.
            return buffer ?: throw NullPointerException()
        }

        fun release() {
            buffer?.release()
        }

        private fun resizeBuffer(width: Int, height: Int) {
            // The pool of two is created once and reused; later calls only resize it.
            val buffer = buffer ?: FrameBufferPool(2).also { buffer = it }
            if (width == 0 || height == 0) {
                throw IllegalStateException("Can't create transitional frame buffer")
            }
            buffer.ensureSize(width, height)
        }
    }
}
