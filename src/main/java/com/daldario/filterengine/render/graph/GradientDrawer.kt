/*
 * Produces the background texture as one of three images: a 1x1 solid color, a copy of an overlay
 * bitmap, or a linear gradient drawn on a 500x500 canvas. Each setter records the choice in mode
 * and calls apply, which uploads the chosen image to outputTexture; bitmap images also get a
 * transform matrix and wrap modes. Gradients are rendered to the canvas once, when they are set,
 * and apply only uploads that canvas again.
 */
package com.daldario.filterengine.render.graph

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.opengl.GLES20
import com.daldario.filterengine.gl2.MatrixOps
import com.daldario.filterengine.render.gradient.ColorStop
import com.daldario.filterengine.render.gradient.FillMode
import com.daldario.filterengine.texture.BitmapTexture
import kotlin.math.sqrt

class GradientDrawer {
    private val blankBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    val outputTexture = BitmapTexture(false, false)

    /**
     * Set by the last call among setSolidColor, setOverlay and a non-empty setGradients.
     */
    private var mode = 0
    private var solidColor = Color.BLACK
    private var sourceBitmap: Bitmap? = null
    private var overlayBitmap: Bitmap? = null
    private var fillMode = FillMode.FILL

    private var gradientWidth = 0
    /**
     * Both stay 0 until setGradientSize; drawBitmap skips both bitmap modes while either is 0 or
     * less.
     */
    private var gradientHeight = 0

    private fun drawOverlay() {
        overlayBitmap?.let {
            drawBitmap(it, fillMode)
        }
    }

    private fun drawSolid() {
        blankBitmap.setPixel(0, 0, solidColor)
        outputTexture.upload(blankBitmap)
    }

    private fun drawSource() {
        // sourceBitmap is non-null here: mode 2 only stays in place after drawGradients has
        // reached ensureCanvas, since a single stop switches to solid mode instead.
        drawBitmap(sourceBitmap!!, FillMode.FILL)
    }

    private fun ensureCanvas(): Canvas {
        if (sourceBitmap == null) {
            sourceBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)
        }

        return Canvas(sourceBitmap!!)
    }

    fun setSolidColor(color: Int) {
        mode = 0
        solidColor = color
        apply()
    }

    fun setGradientSize(width: Int, height: Int) {
        gradientWidth = width
        gradientHeight = height
        apply()
    }

    fun setOverlay(bitmap: Bitmap, mode: FillMode) {
        this.mode = 1
        overlayBitmap?.recycle()
        // Keeps its own ARGB_8888 copy apart from the caller's bitmap; the previous copy is
        // recycled first.
        overlayBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        this.fillMode = mode
        apply()
    }

    fun setGradients(gradients: List<ColorStop>) {
        if (gradients.isEmpty()) return

        mode = 2
        drawGradients(gradients)
        apply()
    }

    // Maps the 0..1000 gradient coordinate space onto the 500px canvas.
    private fun Int.unit(): Float {
        return this.toFloat() / 1000 * 500
    }

    // Extends the line from (x1, y1) through (x2, y2) by 1500 units past (x2, y2).
    private fun extendPoint(x1: Int, y1: Int, x2: Int, y2: Int): Pair<Int, Int> {
        val length = sqrt((x2 - x1).toDouble() * (x2 - x1) + (y2 - y1).toDouble() * (y2 - y1))
        val times = 1500 / length
        val (dx, dy) = (x2 - x1) to (y2 - y1)
        val x = x2 + (dx * times).toInt()
        val y = y2 + (dy * times).toInt()
        return x to y
    }

    private fun drawGradients(gradients: List<ColorStop>) {
        val first = gradients.firstOrNull() ?: return
        val last = gradients.lastOrNull() ?: return
        // ColorStop has no equals, so this compares references and is true for a one-stop list;
        // that stop becomes a solid color in mode 0.
        if (first == last) {
            setSolidColor(first.color)
            return
        }

        // Padding stops 1500 units beyond each end carry the end colors across the rest of the
        // canvas; with first (0, 0) and last (1000, 0), start becomes (-1500, 0) and end becomes
        // (2500, 0), which is -750 px to 1250 px.
        val (fStartX, fStartY) = extendPoint(last.x, last.y, first.x, first.y)
        val startPoint = ColorStop(fStartX, fStartY, first.color)

        val (fEndX, fEndY) = extendPoint(first.x, first.y, last.x, last.y)
        val endPoint = ColorStop(fEndX, fEndY, last.color)

        val canvas = ensureCanvas()

        fun drawSegment(start: ColorStop, end: ColorStop) {
            val startX = start.x.unit()
            val startY = start.y.unit()
            val endX = end.x.unit()
            val endY = end.y.unit()

            val shader = LinearGradient(startX, startY, endX, endY, start.color, end.color, Shader.TileMode.CLAMP)
            val paint = Paint().apply {
                this.shader = shader
                // The 3000 px stroke is far wider than the 500 px canvas, so each segment paints a
                // band across the whole canvas, perpendicular to the gradient direction; where
                // bands overlap, later segments draw over earlier ones.
                strokeWidth = 3000f
            }
            canvas.drawLine(startX, startY, endX, endY, paint)
        }

        val finalGradients = listOf(startPoint) + gradients + listOf(endPoint)
        // n stops plus the two padding points give n + 2 points and n + 1 consecutive pairs, so
        // three stops draw four segments.
        val segments = finalGradients.indices
            .filter { it != finalGradients.size - 1 }
            .map { finalGradients[it] to finalGradients[it + 1] }

        for ((start, end) in segments) {
            drawSegment(start, end)
        }
    }

    private fun drawBitmap(bitmap: Bitmap, fillMode: FillMode) {
        if (gradientWidth <= 0 || gradientHeight <= 0) return

        val floatArray = FloatArray(16)
        // The frame is 3000 units wide; its height follows the gradient's aspect ratio.
        val scaledHeight = 3000f / gradientWidth * gradientHeight
        when (fillMode) {
            FillMode.FILL -> {
                MatrixOps.fillUpsideDown(floatArray)
                MatrixOps.translateMatrix(floatArray, .5f, .5f, 0f)
                MatrixOps.scaleMatrix(floatArray, .5f, .5f, 1f)
            }
            FillMode.CENTER_CROP -> {
                MatrixOps.fillUpsideDown(floatArray)
                MatrixOps.translateMatrix(floatArray, .5f, .5f, 0f)
                MatrixOps.scaleMatrix(floatArray, .5f, .5f, 1f)

                val width = bitmap.width.toFloat()
                val height = bitmap.height.toFloat()

                val widthScale = 3000f / width
                val heightScale = scaledHeight / height

                // Dividing both ratios by the larger scale makes one factor exactly 1 and the
                // other at most 1; a 1000x1000 bitmap in a 3000 by 5333 frame (a 1080x1920
                // gradient) gets about 0.56 in x and 1 in y.
                val largerScale = maxOf(widthScale, heightScale)

                MatrixOps.scaleMatrix(floatArray, 3000f / (width * largerScale), scaledHeight / (height * largerScale), 1f)
            }
            else -> {
                MatrixOps.fillUpsideDown(floatArray)

                MatrixOps.translateMatrix(floatArray, .5f, .5f, 0f)
                MatrixOps.scaleMatrix(floatArray, .5f, .5f, 1f)

                val width = bitmap.width.toFloat()
                val height = bitmap.height.toFloat()

                // The tile modes scale by frame size over bitmap size, so a 500x500 bitmap in a
                // 3000 by 5333 frame gets factors of 6 and about 10.7.
                MatrixOps.scaleMatrix(floatArray, 3000f / width, scaledHeight / height, 1f)
                MatrixOps.translateMatrix(floatArray, (3000f - width) / 3000f, (height - scaledHeight) / scaledHeight, 0f)
            }
        }

        outputTexture.upload(bitmap)
        // Writes the matrix into the array returned by getTransformMatrix, which
        // BackgroundPinFilter reads for backgroundTransform.
        System.arraycopy(floatArray, 0, outputTexture.getTransformMatrix(), 0, floatArray.size)
        // TILE_X and TILE_BOTH mirror along S, and TILE_Y and TILE_BOTH mirror along T; every
        // other case, including FILL, CENTER_CROP and TILE_NONE, uses plain GL_REPEAT.
        val textureWrapS = if (fillMode == FillMode.TILE_X || fillMode == FillMode.TILE_BOTH) {
            GLES20.GL_MIRRORED_REPEAT
        } else {
            GLES20.GL_REPEAT
        }
        val textureWrapT = if (fillMode == FillMode.TILE_Y || fillMode == FillMode.TILE_BOTH) {
            GLES20.GL_MIRRORED_REPEAT
        } else {
            GLES20.GL_REPEAT
        }

        outputTexture.setWrap(textureWrapS, textureWrapT)
    }

    // Mode 0 draws the solid color, 1 the overlay bitmap, 2 the gradient canvas.
    fun apply() {
        when (mode) {
            0 -> drawSolid()
            1 -> drawOverlay()
            2 -> drawSource()
        }
    }

    fun release() {
        outputTexture.bitmap?.let {
            // blankBitmap and sourceBitmap are skipped here because both are recycled at the end
            // of this method.
            if (it !== blankBitmap && it !== sourceBitmap) {
                it.recycle()
            }
        }

        outputTexture.release()

        overlayBitmap?.recycle()

        blankBitmap.recycle()
        sourceBitmap?.recycle()
    }

    companion object
}
