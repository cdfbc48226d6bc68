/*
 * Opens an encrypted or plain package through Interop, from a file path or an app asset, and keeps
 * its handle and path as state shared by every reader. openFile or openAsset must succeed first:
 * readSource and loadBitmap assert the handle is non-null, while extractVideo returns null without
 * it. Every entry read goes through readEntry, which resolves the path from the package root, runs
 * a read function on the entry's file handle and closes it afterwards. Shader text has its
 * includes inlined recursively and two defines prepended, images become bitmap textures, and
 * videos are copied to a cache file.
 */
package app.filter.assets

import android.graphics.BitmapFactory
import android.os.Build
import com.daldario.filterengine.EngineConfig
import com.daldario.filterengine.gl2.PathResolver
import com.daldario.filterengine.texture.BitmapTexture
import interop.FileHandle
import interop.Interop
import interop.PackageHandle
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.UUID

class PackageLoader {

    /**
     * Replaced on every open call and left null when opening throws.
     */
    private var handle: PackageHandle? = null
    /**
     * Kept even when opening fails; extractVideo hashes it into the cache file name, so the same
     * entry from different packages gets different files.
     */
    private var packagePath: String? = null

    companion object {
        /**
         * Group 1 is the name between the delimiters, e.g. `#include "common.glsl"` gives
         * common.glsl; the leading \s* also swallows the whitespace and line break before the
         * directive.
         */
        private val INCLUDE_PATTERN =
            "\\s*#include\\s*[<\"](.*)[>\"]".toRegex()
    }

    fun readSource(path: String): String? {
        return readEntry(handle!!, path, ReadBytesFunction)!!.toString(Charsets.UTF_8)
    }

    /**
     * The defines come before the inlined text, so they also precede everything pulled in by
     * includes.
     */
    fun buildShaderSource(filePath: String): String? {
        return inlineIncludes(filePath)?.let {
            "#define ANDROID_VERSION ${Build.VERSION.SDK_INT}\n#define BUTTERCAM_VERSION ${EngineConfig.mode}\n" + it
        }
    }

    fun loadBitmap(path: String, mipmapEnabled: Boolean): BitmapTexture {
        val data = readEntry(handle!!, path, ReadAllBytes)!!
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        return BitmapTexture(true, mipmapEnabled).also { it.upload(bitmap) }
    }

    // Copies the entry into the cache directory, keyed by the package path and the entry path
    fun extractVideo(path: String): File? {
        // Without an open package no cache file is created.
        val pack = handle ?: return null

        val videoFile = File(EngineConfig.application.cacheDir,
            "${"$packagePath#$path".md5Hex()}.mp4")
        // An existing file is trusted as complete, since failed copies are deleted below.
        if (videoFile.exists()) return videoFile

        var copied = false
        try {
            videoFile.outputStream().use {
                readEntry(pack, path) { fileHandle ->
                    while (true) {
                        try {
                            // Reads at most 1,000,000 bytes per chunk; only an empty chunk marks
                            // the end, so a read exception leaves copied false.
                            val data = fileHandle.read(1000000)
                            it.write(data)
                            if (data.isEmpty()) {
                                copied = true
                                break
                            }
                        } catch (e: Exception) {
                            break
                        }
                    }
                }
            }
        } finally {
            // A copy that did not reach the end is removed, so the next call extracts it again.
            if (!copied) videoFile.delete()
        }

        return videoFile
    }

    fun openFile(path: String, password: String?): Boolean {
        // Set before opening, so a failed open still overwrites the previous path.
        packagePath = path
        handle = try {
            Interop.newPackageFromFile(path, password)
        } catch (e : Exception) {
            null
        }

        return handle != null
    }

    fun openAsset(path: String, password: String?): Boolean {
        // Asset names are relative to the assets root, so "/filters/a.pkg" becomes
        // "filters/a.pkg".
        packagePath = if (path.startsWith(File.separator)) {
            path.substring(1)
        } else {
            path
        }

        handle = try {
            Interop.newPackageFromAsset(packagePath, password)
        } catch (e : Exception) {
            null
        }

        return handle != null
    }

    /**
     * Hex of the MD5 digest of the string's UTF-8 bytes; if hashing throws, a random UUID is used,
     * giving a new name on each call.
     */
    private fun String.md5Hex(): String = try {
        MessageDigest.getInstance("MD5").apply {
            update(toByteArray())
        }.digest().let { digest ->
            BigInteger(1, digest).let {
                it.toString(16)
            }
        }
    } catch (e: Exception) {
        UUID.randomUUID().toString()
    }

    // Recursively replaces #include directives with the contents of the referenced entries
    private fun inlineIncludes(path: String): String? {
        // Includes are resolved against the including entry's directory, e.g. "shaders/a.frag"
        // resolves them under "shaders", so nested includes follow their own file.
        val pwd = File(path).parent
        return readSource(path)?.replace(INCLUDE_PATTERN) { match ->
            if (match.groupValues.size != 2) {
                match.value
            } else {
                "\n" + (inlineIncludes(PathResolver.resolvePath(pwd, match.groupValues[1]))
                    ?: match.value)
            }
        }
    }

    /**
     * Reads the whole remaining entry into one array, used for image decoding.
     */
    private object ReadAllBytes : (FileHandle) -> ByteArray {
        override fun invoke(fileHandle: FileHandle): ByteArray {
            return fileHandle.readToEnd()
        }
    }

    /**
     * Reads the whole entry the same way, used for shader text.
     */
    private object ReadBytesFunction : (FileHandle) -> ByteArray {
        override fun invoke(fileHandle: FileHandle): ByteArray {
            return fileHandle.readToEnd()
        }
    }

    private fun <T> readEntry(pack: PackageHandle, path: String, readFunction: (FileHandle) -> T): T? {
        // Resolving against "/" makes relative and absolute names address the same entry; an
        // exception from getFileHandle is not caught and reaches the caller.
        var fileHandle = pack.getFileHandle(PathResolver.resolvePath("/", path))

        return try {
            // Any throwable from the read, including errors, becomes a null result.
            readFunction(fileHandle)
        } catch (e: Throwable) {
            null
        } finally {
            try {
                // Close failures are ignored so they cannot replace the read result.
                fileHandle.close()
            } catch (e: Throwable) {
            }
        }
    }
}
