/*
 * Keeps the current value of each image adjustment and mirrors every change to an optional
 * listener. A setter stores its value, wraps the matching listener call in a block, hands that
 * block to runner and then invokes callback; with no runner, the listener gets nothing. setImage
 * only forwards and stores nothing. clone makes a detached copy with no hooks, and syncToListener
 * uses one to push all seventeen stored values straight to the listener, bypassing runner and
 * callback.
 */
package com.daldario.filterengine.engine

import android.graphics.Bitmap
import com.daldario.filterengine.GlThread
import com.daldario.filterengine.effect.CombinedParameters

/**
 * Each setter stores its value in the field of its name. syncToListener reads each field back
 * through the setter that wrote it, so changing either side means changing both.
 */
class AdjustHolder : CombinedParameters, Cloneable {
    /**
     * All values start at 0f, and enabled at false, until a setter runs; no setter clamps or
     * checks its input.
     */
    private var contrast: Float = 0f

    private var fade: Float = 0f

    private var sharpness: Float = 0f

    private var gamma: Float = 0f

    private var temperature: Float = 0f

    private var tint: Float = 0f

    private var highlights: Float = 0f

    private var shadows: Float = 0f

    private var vignette: Float = 0f

    private var saturation: Float = 0f

    private var blurIntensity: Float = 0f

    private var blurCenterX: Float = 0f

    private var blurCenterY: Float = 0f

    private var blurRadius: Float = 0f

    private var enabled: Boolean = false

    private var noise: Float = 0f

    private var rgbShift: Float = 0f

    /**
     * Receives each forwarding block built by runCallbacks; the listener is updated only if the
     * runner invokes that block, at whatever moment the runner chooses.
     */
    var runner: ((() -> Unit) -> Unit)? = null

    /**
     * Target of every forward; when it is null, the forwarding blocks and syncToListener do
     * nothing.
     */
    var listener: CombinedParameters? = null

    /**
     * Fired after every setter, setImage included, right after the block is handed to runner, so
     * it can run before the listener has the new value if the runner defers the block.
     */
    var callback: (() -> Unit)? = null

    fun getContrast(): Float = contrast

    fun getFade(): Float = fade

    fun getSharpness(): Float = sharpness

    fun getGamma(): Float = gamma

    fun getTemperature(): Float = temperature

    fun getTint(): Float = tint

    fun getHighlights(): Float = highlights

    fun getShadows(): Float = shadows

    fun getVignette(): Float = vignette

    fun getSaturation(): Float = saturation

    fun getBlurIntensity(): Float = blurIntensity

    fun getBlurCenterX(): Float = blurCenterX

    fun getBlurCenterY(): Float = blurCenterY

    fun getBlurRadius(): Float = blurRadius

    fun isEnabled(): Boolean = enabled

    fun getNoise(): Float = noise

    fun getRgbShift(): Float = rgbShift

    /**
     * The block captures the parameter, not the field, so a deferred block still forwards this
     * call's value even if the field is set again before it runs; every setter below follows the
     * same pattern.
     */
    override fun setGamma(gamma: Float) {
        this.gamma = gamma
        runCallbacks {
            listener?.setGamma(gamma)
        }
    }

    override fun setTint(tint: Float) {
        this.tint = tint
        runCallbacks {
            listener?.setTint(tint)
        }
    }

    override fun setBlurCenterX(blurCenterX: Float) {
        this.blurCenterX = blurCenterX
        runCallbacks {
            listener?.setBlurCenterX(blurCenterX)
        }
    }

    override fun setVignette(vignette: Float) {
        this.vignette = vignette
        runCallbacks {
            listener?.setVignette(vignette)
        }
    }

    override fun setFade(fade: Float) {
        this.fade = fade
        runCallbacks {
            listener?.setFade(fade)
        }
    }

    override fun setSaturation(saturation: Float) {
        this.saturation = saturation
        runCallbacks {
            listener?.setSaturation(saturation)
        }
    }

    override fun setShadows(shadows: Float) {
        this.shadows = shadows
        runCallbacks {
            listener?.setShadows(shadows)
        }
    }

    override fun setBlurCenterY(blurCenterY: Float) {
        this.blurCenterY = blurCenterY
        runCallbacks {
            listener?.setBlurCenterY(blurCenterY)
        }
    }

    override fun setContrast(contrast: Float) {
        this.contrast = contrast
        runCallbacks {
            listener?.setContrast(contrast)
        }
    }

    override fun setSharpness(sharpness: Float) {
        this.sharpness = sharpness
        runCallbacks {
            listener?.setSharpness(sharpness)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        runCallbacks {
            listener?.setEnabled(enabled)
        }
    }

    override fun setTemperature(temperature: Float) {
        this.temperature = temperature
        runCallbacks {
            listener?.setTemperature(temperature)
        }
    }

    override fun setNoise(noise: Float) {
        this.noise = noise
        runCallbacks {
            listener?.setNoise(noise)
        }
    }

    override fun setBlurIntensity(blurIntensity: Float) {
        this.blurIntensity = blurIntensity
        runCallbacks {
            listener?.setBlurIntensity(blurIntensity)
        }
    }

    override fun setHighlights(highlights: Float) {
        this.highlights = highlights
        runCallbacks {
            listener?.setHighlights(highlights)
        }
    }

    override fun setBlurRadius(blurRadius: Float) {
        this.blurRadius = blurRadius
        runCallbacks {
            listener?.setBlurRadius(blurRadius)
        }
    }

    /**
     * No field keeps the bitmap, so neither clone nor syncToListener ever resends an image.
     */
    override fun setImage(image: Bitmap?) {
        runCallbacks {
            listener?.setImage(image)
        }
    }

    override fun setRgbShift(rgbShift: Float) {
        this.rgbShift = rgbShift
        runCallbacks {
            listener?.setRgbShift(rgbShift)
        }
    }

    // Hands the listener update to the runner, then notifies the change callback.
    private fun runCallbacks(block: () -> Unit) {
        // With a null runner the block is dropped, yet callback on the next line still fires.
        runner?.invoke(block)
        callback?.invoke()
    }

    public override fun clone(): AdjustHolder {
        // super.clone is Object's shallow field copy, allowed because the class implements
        // Cloneable; every value field is primitive, so the copy's values are independent of this
        // holder's.
        return (super.clone() as AdjustHolder).apply {
            // Nulling the hooks means setters on the copy update only its own fields and never
            // reach the listener, runner or callback.
            runner = null
            listener = null
            callback = null
        }
    }

    /**
     * Reads from a clone rather than the live fields, then calls the listener directly, so nothing
     * goes through runner and callback fires zero times during a sync.
     */
    @GlThread
    fun syncToListener() {
        val copy = clone()
        listener?.setContrast(copy.getContrast())
        listener?.setFade(copy.getFade())
        listener?.setSharpness(copy.getSharpness())
        listener?.setGamma(copy.getGamma())
        listener?.setTemperature(copy.getTemperature())
        listener?.setTint(copy.getTint())
        listener?.setHighlights(copy.getHighlights())
        listener?.setShadows(copy.getShadows())
        listener?.setVignette(copy.getVignette())
        listener?.setSaturation(copy.getSaturation())
        listener?.setBlurIntensity(copy.getBlurIntensity())
        listener?.setBlurCenterX(copy.getBlurCenterX())
        listener?.setBlurCenterY(copy.getBlurCenterY())
        listener?.setBlurRadius(copy.getBlurRadius())
        listener?.setEnabled(copy.isEnabled())
        listener?.setNoise(copy.getNoise())
        listener?.setRgbShift(copy.getRgbShift())
    }
}
