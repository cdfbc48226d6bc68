/*
 * Builds storage folder paths: affect sits under the app's files directory and is recomputed on
 * each read.
 */
package com.daldario.zongzi.util

import com.daldario.zongzi.ZongziApplication
import java.io.File

object AffectStorage {

  val affectDir: File
    get() = File(ZongziApplication.filesDir, "affect")

  private val imageCacheDir: File by lazy { File(ZongziApplication.cacheDir, "images") }
}
