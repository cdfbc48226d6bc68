/*
 * Unpacks a zip stream into a folder entry by entry, recreating directories and copying each
 * file's bytes. forEachNonNull drives the loop by pulling entries until getNextEntry returns null.
 * The same ZipInputStream is then read for the current entry's data, so advancing and reading must
 * stay in that order. The caller's stream is closed together with the ZipInputStream when
 * extraction ends.
 */
package com.daldario.zongzi.util

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream

object ZipExtractor {
    fun extractZip(zipInput: InputStream, outFolder: File) {
        ZipInputStream(zipInput).use { input ->
            if (!outFolder.exists() || !outFolder.isDirectory) outFolder.mkdirs()

            forEachNonNull(input::getNextEntry) { zipEntry ->
                val filename = zipEntry.name
                // skip entries that would be written outside outFolder
                if (!File(outFolder, filename).canonicalPath
                        .startsWith(outFolder.canonicalPath + File.separator)
                ) return@forEachNonNull
                if (zipEntry.isDirectory) {
                    val folder = File(outFolder, filename)
                    folder.mkdirs()
                } else {
                    val file = File(outFolder, filename)

                    // A file entry may come without an earlier directory entry, so its parent
                    // folders are created here.
                    val folder = file.parentFile
                    if (!folder.exists()) {
                        folder.mkdirs()
                    }

                    file.createNewFile()

                    val outputStream = FileOutputStream(file)
                    outputStream.use { output ->
                        val buffer = ByteArray(4096)
                        while (true) {
                            // read returns -1 at the end of the current entry, not the whole
                            // archive, so this loop copies exactly one entry.
                            val count = input.read(buffer)
                            if (count < 0)
                                break
                            output.write(buffer, 0, count)
                            output.flush()
                        }
                    }
                }
            }
        }
    }

    private fun <T> forEachNonNull(
        source: () -> T?,
        action: (T) -> Unit
    ) {
        while (true) {
            // A null from source ends the loop before action ever receives it.
            val item = source() ?: break
            action(item)
        }
    }
}
