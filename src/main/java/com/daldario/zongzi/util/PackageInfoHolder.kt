/*
 * Compares the signing certificates of this app with those of a package whose name is stored
 * encoded. The result is computed once, on the first read of debug.
 */
package com.daldario.zongzi.util

import android.content.pm.PackageManager
import android.util.Base64
import com.daldario.zongzi.ZongziApplication
import timber.log.Timber

object PackageInfoHolder {

  /**
   * True only on SIGNATURE_MATCH; any other result, including a package that is not installed,
   * gives false.
   */
  val debug by lazy { isSignatureValid() }

  // Decodes the Base64 text and reverses its characters
  private fun decodePackageName() = buildString {
    val bytes = Base64.decode("eWVrLnJldHR1YnliLm1vYw==", Base64.DEFAULT)
    val chars = String(bytes).toCharArray().asList()
    for (index in chars.lastIndex downTo 0) {
      append(chars[index])
    }
  }.also { Timber.d(it) }

  private fun isSignatureValid(): Boolean {
    return ZongziApplication.packageManager.checkSignatures(
      decodePackageName(),
      ZongziApplication.packageName
    ) == PackageManager.SIGNATURE_MATCH
  }
}
