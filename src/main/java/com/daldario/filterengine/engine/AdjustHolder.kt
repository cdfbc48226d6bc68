package com.daldario.filterengine.engine

import android.graphics.Bitmap
import com.daldario.filterengine.GlThread
import com.daldario.filterengine.effect.CombinedParameters

/**
 * Each setter stores its value in a field whose name can differ from the setter's, e.g.
 * setHighlights fills brightness. syncToListener reads each field back through the setter that
 * wrote it, so changing either side means changing both.
 */
class AdjustHolder : CombinedParameters, Cloneable {
    private var brightness: Float = 0f

    private var contrast: Float = 0f

    private var highlights: Float = 0f

    private var shadows: Float = 0f

    private var temperature: Float = 0f

    private var tint: Float = 0f

    private var hue: Float = 0f

    private var saturation: Float = 0f

    private var vignette: Float = 0f

    private var sharpness: Float = 0f

    private var grain: Float = 0f

    private var fade: Float = 0f

    private var clarity: Float = 0f

    private var exposure: Float = 0f

    private var enabled: Boolean = false

    private var denoise: Float = 0f

    private var warmth: Float = 0f

    var runner: ((() -> Unit) -> Unit)? = null

    var listener: CombinedParameters? = null

    var callback: (() -> Unit)? = null

    fun getBrightness(): Float = brightness

    fun getContrast(): Float = contrast

    fun getHighlights(): Float = highlights

    fun getShadows(): Float = shadows

    fun getTemperature(): Float = temperature

    fun getTint(): Float = tint

    fun getHue(): Float = hue

    fun getSaturation(): Float = saturation

    fun getVignette(): Float = vignette

    fun getSharpness(): Float = sharpness

    fun getGrain(): Float = grain

    fun getFade(): Float = fade

    fun getClarity(): Float = clarity

    fun getExposure(): Float = exposure

    fun isEnabled(): Boolean = enabled

    fun getDenoise(): Float = denoise

    fun getWarmth(): Float = warmth

    override fun setShadows(shadows: Float) {
        this.shadows = shadows
        runCallbacks {
            listener?.setShadows(shadows)
        }
    }

    override fun setContrast(contrast: Float) {
        this.tint = contrast
        runCallbacks {
            listener?.setContrast(contrast)
        }
    }

    override fun setRadius(radius: Float) {
        this.fade = radius
        runCallbacks {
            listener?.setRadius(radius)
        }
    }

    override fun setGamma(gamma: Float) {
        this.vignette = gamma
        runCallbacks {
            listener?.setGamma(gamma)
        }
    }

    override fun setBrightness(brightness: Float) {
        this.contrast = brightness
        runCallbacks {
            listener?.setBrightness(brightness)
        }
    }

    override fun setSharpness(sharpness: Float) {
        this.sharpness = sharpness
        runCallbacks {
            listener?.setSharpness(sharpness)
        }
    }

    override fun setGrain(grain: Float) {
        this.saturation = grain
        runCallbacks {
            listener?.setGrain(grain)
        }
    }

    override fun setScale2(scale2: Float) {
        this.clarity = scale2
        runCallbacks {
            listener?.setScale2(scale2)
        }
    }

    override fun setHighlights(highlights: Float) {
        this.brightness = highlights
        runCallbacks {
            listener?.setHighlights(highlights)
        }
    }

    override fun setSaturation(saturation: Float) {
        this.highlights = saturation
        runCallbacks {
            listener?.setSaturation(saturation)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        runCallbacks {
            listener?.setEnabled(enabled)
        }
    }

    override fun setVignette(vignette: Float) {
        this.temperature = vignette
        runCallbacks {
            listener?.setVignette(vignette)
        }
    }

    override fun setHue(hue: Float) {
        this.denoise = hue
        runCallbacks {
            listener?.setHue(hue)
        }
    }

    override fun setOpacity(opacity: Float) {
        this.grain = opacity
        runCallbacks {
            listener?.setOpacity(opacity)
        }
    }

    override fun setExposure(exposure: Float) {
        this.hue = exposure
        runCallbacks {
            listener?.setExposure(exposure)
        }
    }

    override fun setOffsetX(offsetX: Float) {
        this.exposure = offsetX
        runCallbacks {
            listener?.setOffsetX(offsetX)
        }
    }

    /**
     * No field holds the image, so syncToListener cannot replay it; only this call forwards it.
     */
    override fun setImage(image: Bitmap?) {
        runCallbacks {
            listener?.setImage(image)
        }
    }

    override fun setOffsetY(offsetY: Float) {
        this.warmth = offsetY
        runCallbacks {
            listener?.setOffsetY(offsetY)
        }
    }

    // Hands the listener update to the runner, then notifies the change callback.
    private fun runCallbacks(block: () -> Unit) {
        // With no runner set, the listener is never updated, but the callback still fires.
        runner?.invoke(block)
        callback?.invoke()
    }

    /**
     * The copy keeps the stored values but has no runner, listener or callback, so its setters
     * notify no one.
     */
    public override fun clone(): AdjustHolder {
        return (super.clone() as AdjustHolder).apply {
            runner = null
            listener = null
            callback = null
        }
    }

    /**
     * Pushes every stored value straight to the listener on the calling thread, without going
     * through the runner and without firing the callback.
     */
    @GlThread
    fun syncToListener() {
        // Values are read from a clone taken first, not from the live fields.
        val copy = clone()
        listener?.setHighlights(copy.getBrightness())
        listener?.setBrightness(copy.getContrast())
        listener?.setSaturation(copy.getHighlights())
        listener?.setShadows(copy.getShadows())
        listener?.setVignette(copy.getTemperature())
        listener?.setContrast(copy.getTint())
        listener?.setExposure(copy.getHue())
        listener?.setGrain(copy.getSaturation())
        listener?.setGamma(copy.getVignette())
        listener?.setSharpness(copy.getSharpness())
        listener?.setOpacity(copy.getGrain())
        listener?.setRadius(copy.getFade())
        listener?.setScale2(copy.getClarity())
        listener?.setOffsetX(copy.getExposure())
        listener?.setEnabled(copy.isEnabled())
        listener?.setHue(copy.getDenoise())
        listener?.setOffsetY(copy.getWarmth())
    }
}
