package com.daldario.zongzi.preview

import android.graphics.Bitmap
import android.view.Surface
import com.daldario.filterengine.engine.FilterEngine
import com.daldario.filterengine.gl2.RotationUtils
import com.daldario.filterengine.renderer.TextureFilter
import com.daldario.filterengine.texture.OesTextureRenderer
import com.daldario.zongzi.affect.AffectManager

class PreviewPipeline(
    sourceWidth: Int,
    sourceHeight: Int,
    targetWidth: Int,
    targetHeight: Int,
    rotation: Int,
    filterId: String?,
    intensity: Float?,
    borderId: String?
) {

    private val oesRenderer by lazy {
        val (width, height) = MatrixUtils.computeCropSize(
            sourceWidth,
            sourceHeight,
            targetWidth,
            targetHeight
        )
        OesTextureRenderer(width, height)
    }

    /**
     * Reading oesRenderer here forces its lazy block during construction, so the texture renderer
     * always exists once the pipeline does.
     */
    val surface = Surface(oesRenderer.surfaceTexture)
    private val border by lazy { borderId?.let { AffectManager.findBorder(it) } }
    private val sourceTransformForPlugin by lazy {
        MatrixUtils.createMatrix(sourceWidth, sourceHeight, targetWidth, targetHeight)
    }
    /**
     * Exists only when filterId names a known filter. A null intensity falls back to the filter's
     * progressMax.
     */
    private val filterPlugin by lazy { filterId?.let { AffectManager.findFilter(it) }?.let { PreviewController.Builder().build().apply { setTransform(sourceTransformForPlugin); loadFilter(it.getShaderUri()); setIntensity(intensity ?: it.progressMax) } } }
    /**
     * Without a filter, cropping is done by scaling the OES texture. With one, the plugin's
     * transform crops. An unknown filterId gets neither.
     */
    private val targetRatio by lazy { if (filterId == null) targetWidth.toFloat() / targetHeight.toFloat() else null }

    /**
     * Sideways rotations swap the output size, e.g. a 1080x1920 target becomes 1920x1080.
     */
    private val outputWidth = if (RotationUtils.isSideways(rotation)) {
        targetHeight
    } else {
        targetWidth
    }

    private val outputHeight = if (RotationUtils.isSideways(rotation)) {
        targetWidth
    } else {
        targetHeight
    }

    private val pipeline = FilterEngine.Builder().apply {
        setWidth(this@PreviewPipeline.outputWidth)
        setHeight(this@PreviewPipeline.outputHeight)
        setPreviewWidth(targetWidth)
        setPreviewHeight(targetHeight)
        setSource(TextureFilter())
        setAutoStart(true)
        setEnabled(false)
    }.build().also { pipe ->
        pipe.setTransform(MatrixUtils.createBaseMatrix())
        targetRatio?.let { pipe.runBlock { oesRenderer.setScale(it) } }
        pipe.setTextureFactory { id, channel -> oesRenderer.render(id, channel) }
        filterPlugin?.let {
            pipe.addPlugin(it);
            // The plugin is sized to the target, not to the rotated output.
            it.setSize(targetWidth, targetHeight)
        }
        border?.let { pipe.loadFilter(it.getShaderUri()) }
        pipe.setLayer(rotation)
    }

    private var overlayBitmap: Bitmap? = null

    fun render() {
        // The overlay is pushed on every call, so a bitmap set between calls shows on the next
        // one.
        pipeline.setImage(overlayBitmap)
        pipeline.release()
    }

    fun setOverlayBitmap(bitmap: Bitmap?) {
        overlayBitmap = bitmap
    }
}
