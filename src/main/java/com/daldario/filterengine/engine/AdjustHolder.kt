package com.daldario.filterengine.engine

import android.graphics.Bitmap
import com.daldario.filterengine.GlThread
import com.daldario.filterengine.effect.CombinedParameters

/**
 * Each setter stores its value in the field of its name. syncToListener reads each field back
 * through the setter that wrote it, so changing either side means changing both.
 */
class AdjustHolder : CombinedParameters, Cloneable {
    private var highlights: Float = 0f

    private var brightness: Float = 0f

    private var saturation: Float = 0f

    private var shadows: Float = 0f

    private var vignette: Float = 0f

    private var contrast: Float = 0f

    private var exposure: Float = 0f

    private var grain: Float = 0f

    private var gamma: Float = 0f

    private var sharpness: Float = 0f

    private var opacity: Float = 0f

    private var radius: Float = 0f

    private var scale2: Float = 0f

    private var offsetX: Float = 0f

    private var enabled: Boolean = false

    private var hue: Float = 0f

    private var offsetY: Float = 0f

    var runner: ((() -> Unit) -> Unit)? = null

    var listener: CombinedParameters? = null

    var callback: (() -> Unit)? = null

    fun getHighlights(): Float = highlights

    fun getBrightness(): Float = brightness

    fun getSaturation(): Float = saturation

    fun getShadows(): Float = shadows

    fun getVignette(): Float = vignette

    fun getContrast(): Float = contrast

    fun getExposure(): Float = exposure

    fun getGrain(): Float = grain

    fun getGamma(): Float = gamma

    fun getSharpness(): Float = sharpness

    fun getOpacity(): Float = opacity

    fun getRadius(): Float = radius

    fun getScale2(): Float = scale2

    fun getOffsetX(): Float = offsetX

    fun isEnabled(): Boolean = enabled

    fun getHue(): Float = hue

    fun getOffsetY(): Float = offsetY

    override fun setShadows(shadows: Float) {
        this.shadows = shadows
        runCallbacks {
            listener?.setShadows(shadows)
        }
    }

    override fun setContrast(contrast: Float) {
        this.contrast = contrast
        runCallbacks {
            listener?.setContrast(contrast)
        }
    }

    override fun setRadius(radius: Float) {
        this.radius = radius
        runCallbacks {
            listener?.setRadius(radius)
        }
    }

    override fun setGamma(gamma: Float) {
        this.gamma = gamma
        runCallbacks {
            listener?.setGamma(gamma)
        }
    }

    override fun setBrightness(brightness: Float) {
        this.brightness = brightness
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
        this.grain = grain
        runCallbacks {
            listener?.setGrain(grain)
        }
    }

    override fun setScale2(scale2: Float) {
        this.scale2 = scale2
        runCallbacks {
            listener?.setScale2(scale2)
        }
    }

    override fun setHighlights(highlights: Float) {
        this.highlights = highlights
        runCallbacks {
            listener?.setHighlights(highlights)
        }
    }

    override fun setSaturation(saturation: Float) {
        this.saturation = saturation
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
        this.vignette = vignette
        runCallbacks {
            listener?.setVignette(vignette)
        }
    }

    override fun setHue(hue: Float) {
        this.hue = hue
        runCallbacks {
            listener?.setHue(hue)
        }
    }

    override fun setOpacity(opacity: Float) {
        this.opacity = opacity
        runCallbacks {
            listener?.setOpacity(opacity)
        }
    }

    override fun setExposure(exposure: Float) {
        this.exposure = exposure
        runCallbacks {
            listener?.setExposure(exposure)
        }
    }

    override fun setOffsetX(offsetX: Float) {
        this.offsetX = offsetX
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
        this.offsetY = offsetY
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
        listener?.setHighlights(copy.getHighlights())
        listener?.setBrightness(copy.getBrightness())
        listener?.setSaturation(copy.getSaturation())
        listener?.setShadows(copy.getShadows())
        listener?.setVignette(copy.getVignette())
        listener?.setContrast(copy.getContrast())
        listener?.setExposure(copy.getExposure())
        listener?.setGrain(copy.getGrain())
        listener?.setGamma(copy.getGamma())
        listener?.setSharpness(copy.getSharpness())
        listener?.setOpacity(copy.getOpacity())
        listener?.setRadius(copy.getRadius())
        listener?.setScale2(copy.getScale2())
        listener?.setOffsetX(copy.getOffsetX())
        listener?.setEnabled(copy.isEnabled())
        listener?.setHue(copy.getHue())
        listener?.setOffsetY(copy.getOffsetY())
    }
}
