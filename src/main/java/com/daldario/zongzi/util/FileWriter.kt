/*
 * Copies a file or stream to a target path, creating missing folders and replacing any file
 * already there. copyFile splits the path and passes an opened stream to writeToFile, which closes
 * only its own output.
 */
package com.daldario.zongzi.util

import java.io.File
import java.io.InputStream

object FileWriter {

  fun copyFile(source: File, targetFullPath: String) {
    val inputStream = source.inputStream()
    val fileName = targetFullPath.substringAfterLast("/")
    // With no slash both calls return the whole path, so "a.txt" becomes a.txt/a.txt.
    val outFolder = targetFullPath.substringBeforeLast("/")
    inputStream.use { writeToFile(it, fileName, outFolder) }
  }

  fun writeToFile(inputStream: InputStream, fileName: String, outFolder: String) {
    val file = File(outFolder, fileName).apply {
      if (parentFile?.exists() == false) {
        parentFile?.mkdirs()
      }
      if (exists()) {
        delete()
      } else {
        createNewFile()
      }
    }

    file.outputStream().use { outStream ->
      val buffer = ByteArray(4 * 1024)
      var read: Int
      while (true) {
        read = inputStream.read(buffer)
        if (read < 0) {
          break
        }
        outStream.write(buffer, 0, read)
        outStream.flush()
      }
    }
  }
}
