/*
 * Reads the currently bound framebuffer into an ARGB_8888 Bitmap, optionally writing it out as a
 * PNG file. GL rows come back bottom-up, so captureBitmap flips them before building the bitmap.
 * It must run on the thread that owns the GL context.
 */
package com.daldario.filterengine.gl2

import android.graphics.Bitmap
import android.opengl.GLES20
import java.io.FileOutputStream
import java.nio.IntBuffer

object FrameCapture {

    /**
     * Save the current frame buffer as png image to the given path.
     */
    fun saveToPng(outputWidth: Int, outputHeight: Int, pngPath: String) {
        // A zero size returns before the output file is created.
        if (outputWidth == 0 || outputHeight == 0) return

        FileOutputStream(pngPath).use { fos ->
            captureBitmap(outputWidth, outputHeight)?.compress(Bitmap.CompressFormat.PNG, 0, fos)
        }
    }

    fun captureBitmap(outputWidth: Int, outputHeight: Int): Bitmap? {
        if (outputWidth == 0 || outputHeight == 0) return null

        val pixelCount = outputWidth * outputHeight
        val pixelData = IntArray(pixelCount)
        val intBuffer = IntBuffer.allocate(pixelCount)
        GLES20.glReadPixels(
            0,
            0,
            outputWidth,
            outputHeight,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            intBuffer
        )
        val array = intBuffer.array()
        // glReadPixels fills rows from the bottom of the framebuffer, so each row is copied to its
        // mirrored position; with height 3, source row 0 lands at row 2 and row 2 at row 0.
        for (i in 0 until outputHeight) {
            System.arraycopy(
                array,
                i * outputWidth,
                pixelData,
                (outputHeight - i - 1) * outputWidth,
                outputWidth
            )
        }

        val bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        // The RGBA bytes are copied as they are, which is the byte layout ARGB_8888 keeps in
        // memory.
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(pixelData))
        return bitmap
    }
}
