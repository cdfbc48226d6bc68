package com.daldario.zongzi.ui.video

import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import com.daldario.filterengine.renderer.TextureFilter
import com.daldario.filterengine.texture.OesTextureRenderer
import com.daldario.zongzi.affect.AffectItem
import com.daldario.zongzi.preview.FilterPreviewRenderer
import com.daldario.zongzi.preview.MatrixUtils
import com.daldario.zongzi.preview.PreviewController

/**
 * The edit screen's live preview on the filter engine's preview renderer: the video is decoded
 * into a surface of its own (handed to onSurface once there is a GL context), drawn through the
 * chosen filter (a plugin) and border (the main stage) onto the TextureView it listens to.
 */
class FilterRenderer(private val onSurface: (Surface) -> Unit) : PlaybackControl {

    private val renderer = FilterPreviewRenderer.Builder()
        .setSource(TextureFilter())
        .setAutoStart(true)
        .setEnabled(false)
        .build()
        .also { it.setTransform(MatrixUtils.createBaseMatrix()) }

    private val mainHandler = Handler(Looper.getMainLooper())

    private var input: OesTextureRenderer? = null

    private var inputSurface: Surface? = null

    private var filterPlugin: PreviewController? = null

    private var intensity: Float? = null

    private var viewWidth = 0

    private var viewHeight = 0

    var isEnabled: Boolean = false
        set(value) {
            field = value
            renderer.setEnabled(value)
        }

    val surfaceTextureListener: TextureView.SurfaceTextureListener
        get() = renderer

    /**
     * Sizes the preview to the view and, the first time, makes the video's input surface: the
     * video is cropped to the view's shape as it comes in.
     */
    fun configure(videoWidth: Int, videoHeight: Int, viewWidth: Int, viewHeight: Int) {
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return
        }
        this.viewWidth = viewWidth
        this.viewHeight = viewHeight
        renderer.setOutputSize(viewWidth, viewHeight)
        renderer.resize(viewWidth, viewHeight)
        val (width, height) = MatrixUtils.computeCropSize(videoWidth, videoHeight, viewWidth, viewHeight)
        val scale = viewWidth.toFloat() / viewHeight.toFloat()
        renderer.runOnRenderThread {
            val oes = input ?: OesTextureRenderer(width, height).also { oes ->
                input = oes
                renderer.setTextureFactory { id, channel -> oes.render(id, channel) }
                // Each decoded frame is drawn as it arrives.
                oes.surfaceTexture.setOnFrameAvailableListener { renderer.advance() }
                val surface = Surface(oes.surfaceTexture)
                inputSurface = surface
                mainHandler.post { onSurface(surface) }
            }
            oes.setSize(width, height)
            oes.setScale(scale)
        }
        filterPlugin?.setSize(viewWidth, viewHeight)
        renderer.advance()
    }

    /**
     * While running, every change of the adjustments, the border or the filter draws a frame.
     */
    override fun play() {
        renderer.setRunning(true)
    }

    /**
     * Paused, the renderer draws only when a video frame comes in or a scene changes the filter,
     * its intensity or the border.
     */
    override fun pause() {
        renderer.setRunning(false)
    }

    override fun setAffect(affect: AffectItem) {
        renderer.loadFilter(affect.getShaderUri())
        // Drawn at once, also while paused.
        renderer.advance()
    }

    override fun previewAffect(affect: AffectItem) {
        val plugin = filterPlugin ?: PreviewController.Builder().build().also {
            it.setTransform(MatrixUtils.createBaseMatrix())
            filterPlugin = it
            renderer.addPlugin(it)
            if (viewWidth > 0 && viewHeight > 0) {
                it.setSize(viewWidth, viewHeight)
            }
        }
        plugin.loadFilter(affect.getShaderUri())
        plugin.setIntensity(intensity ?: affect.progressMax)
        renderer.advance()
    }

    override fun setIntensity(intensity: Float) {
        this.intensity = intensity
        filterPlugin?.setIntensity(intensity)
        renderer.advance()
    }

    fun release() {
        mainHandler.removeCallbacksAndMessages(null)
        renderer.release {
            input?.release()
            input = null
            inputSurface?.release()
            inputSurface = null
        }
    }
}
