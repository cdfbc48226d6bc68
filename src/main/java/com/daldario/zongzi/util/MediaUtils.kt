/*
 * Requests a media scan of one file and converts dp to pixels; for example, 10 at density 2.625
 * gives 26.75 from dpf and 26 from dp.
 */
package com.daldario.zongzi.util

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File

fun Context.notifyMediaScanner(file: File?) {
  MediaScannerConnection.scanFile(this, arrayOf(file?.absolutePath), null, null)
}

fun Context.dpf(dp: Int) = dp * resources.displayMetrics.density + 0.5f

fun Context.dp(dp: Int) = (dp * resources.displayMetrics.density + 0.5f).toInt()
