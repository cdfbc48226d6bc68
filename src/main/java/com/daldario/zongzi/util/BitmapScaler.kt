package com.daldario.zongzi.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import kotlin.math.min

/**
 * Uniform scale with no upscale guard, so smaller images are enlarged to maxSize.
 */
object BitmapScaler {

  @JvmStatic
  fun scaleBitmap(src: Bitmap, maxSize: Int): Bitmap {
    val size = computeScaledSize(src.width, src.height, maxSize)
    return Bitmap.createScaledBitmap(src, size.first, size.second, true)
  }

  private fun computeScaledSize(width: Int, height: Int, maxSize: Int): Pair<Int, Int> {
    val ratioH = height.toDouble() / maxSize
    val ratioW = width.toDouble() / maxSize
    val w: Int
    val h: Int
    // The larger ratio picks the bound edge, e.g. 4000x3000 at 1000 gives 1000x750.
    if (ratioH > ratioW) {
      h = maxSize
      w = (width / ratioH).toInt()
    } else {
      w = maxSize
      h = (height / ratioW).toInt()
    }
    return w to h
  }
}

/**
 * Scales to cover a size x size square and keeps its middle, as centerCrop shows an image: a
 * 1920x1080 frame at 300 is scaled to 533x300 and its middle 300 columns kept. The result is always
 * a new bitmap, so the caller may recycle the source.
 */
fun Bitmap.coverScale(size: Int): Bitmap {
  val scale = size.toFloat() / min(width, height)
  val matrix = Matrix().apply {
    setScale(scale, scale)
    postTranslate((size - width * scale) / 2, (size - height * scale) / 2)
  }
  val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
  Canvas(result).drawBitmap(this, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
  return result
}
