/*
 * Loads the bundled Oduda regular typeface from its font resource through TypefaceCompat. The load
 * happens once, on the first read, and throws a NullPointerException if it returns null.
 */
package com.daldario.zongzi.util

import android.annotation.SuppressLint
import android.graphics.Typeface
import androidx.core.graphics.TypefaceCompat
import com.daldario.zongzi.R
import com.daldario.zongzi.ZongziApplication

@SuppressLint("RestrictedApi")
object AppFonts {

  val regularOduda: Typeface by lazy {
    loadFont(
      R.font.oduda_regular,
      "res/font/oduda_regular.otf"
    )!!
  }

  /**
   * The final 0 is the style argument, which asks for the normal style.
   */
  private fun loadFont(id: Int, path: String) = TypefaceCompat.createFromResourcesFontFile(
    ZongziApplication.instance,
    ZongziApplication.resources,
    id,
    path,
    0
  )
}
