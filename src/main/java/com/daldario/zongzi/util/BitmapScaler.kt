package com.daldario.zongzi.util

import android.graphics.Bitmap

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
