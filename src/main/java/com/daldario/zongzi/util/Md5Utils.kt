/*
 * Hashes a string's bytes with MD5 into 32 hex digits, upper case by default. If MD5 is
 * unavailable it logs and reports the error and returns an empty string.
 */
package com.daldario.zongzi.util

import timber.log.Timber
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

fun String.md5String(upper: Boolean = true): String {
  return try {
    val md5 = MessageDigest.getInstance("MD5")
    md5.update(toByteArray())
    val hex = StringBuilder()
    md5.digest().forEach {
      var value = Integer.toHexString(it.toInt() and 0xFF)
      while (value.length < 2) {
        value = "0$value"
      }
      hex.append(value)
    }
    if (upper) hex.toString().uppercase() else hex.toString().lowercase()
  } catch (e: NoSuchAlgorithmException) {
    Timber.e(e)
    e.report()
    ""
  }
}
