/*
 * Turns a file-scheme Uri into a FilterConfig: the file is read whole as text, mapped by Gson in
 * parseJson, and given its parent directory as baseFolder. A null or non-file Uri, a missing file
 * or malformed JSON gives null, while read errors in readFile reach the caller.
 */
package com.daldario.filterengine.config

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

object ConfigLoader {
  @JvmStatic
  fun loadFromUri(uri: Uri?): FilterConfig? {
    if (uri == null || uri.scheme != "file") {
      return null
    }

    val file = File(uri.path)

    if (!file.exists()) {
      return null
    }

    val path = file.absolutePath
    // Example: /sdcard/fx/blur.json gives /sdcard/fx.
    val baseFolder = path.substringBeforeLast("/")

    val config = parseJson(readFile(file)) ?: return null

    config.baseFolder = baseFolder

    return config
  }

  private val gson = Gson()

  fun parseJson(text: String?): FilterConfig? {
    try {
      return gson.fromJson(text, FilterConfig::class.java)
    } catch (e: JsonSyntaxException) {
    } catch (e: IOException) {
    }

    return null
  }

  private fun readFile(file: File): String {
    return FileInputStream(file).use { stream ->
      BufferedReader(InputStreamReader(stream)).use { reader ->
        reader.readText()
      }
    }
  }
}
