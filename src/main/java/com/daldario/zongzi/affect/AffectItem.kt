/*
 * Describes one decoration asset and resolves where its shader data lives inside targetFolder. A
 * source ending in "btr" is expected as a single file named after the last path segment of
 * sourceFile, and is read through a URI that carries an MD5-derived key. Any other source is
 * expected as a folder named after that segment without its extension, holding shader.json.
 * isDownloaded and getShaderUri use the same test to choose between these layouts, so they always
 * agree on which file counts.
 */
package com.daldario.zongzi.affect

import android.net.Uri
import android.util.Base64
import app.filter.assets.UriFactory
import java.io.File
import java.security.MessageDigest

/**
 * 美化元素素材。
 *
 */
class AffectItem() {

    /** 固定为 100。 */
    val progressMax = 100f

    /** ID，唯一标识。 */
    lateinit var id: String
        private set

    /** 显示名。 */
    lateinit var name: String
        private set

    /** 源文件相对路径。 */
    lateinit var sourceFile: String
        private set

    /** 缩略图 Uri。 */
    lateinit var thumbnail: Uri
        private set

    /** 选中状态的缩略图 Uri。 */
    lateinit var selectedThumbnail: Uri
        private set

    /** 目标目录。 */
    lateinit var targetFolder: String
        private set

    /**
     * Every field is lateinit, so only instances built through this constructor are usable; one
     * made with the empty primary constructor throws UninitializedPropertyAccessException on the
     * first read.
     */
    constructor(
        id: String,
        name: String,
        sourceFile: String,
        thumbnail: Uri,
        selectedThumbnail: Uri,
        targetFolder: String
    ) : this() {
        this.id = id
        this.name = name
        this.sourceFile = sourceFile
        this.thumbnail = thumbnail
        this.selectedThumbnail = selectedThumbnail
        this.targetFolder = targetFolder
    }

    private fun isBtrSource(): Boolean {
        return sourceFile.endsWith("btr", ignoreCase = true)
    }

    private fun resolveBtrFile(): File {
        // Only the last path segment is kept: "filters/a.btr" with targetFolder "/x" gives
        // "/x/a.btr".
        return File(targetFolder, sourceFile.substringAfterLast("/"))
    }

    private fun resolveJsonFile(): File {
        // "borders/1.zip" gives "<targetFolder>/1/shader.json"; a name without a dot, such as
        // "bread-frame-3", is kept whole.
        return File(
            targetFolder,
            "${sourceFile.substringAfterLast("/").substringBeforeLast(".")}/shader.json"
        )
    }

    // 由 ID 的 md5 生成读取 btr 内容所用的 key
    private fun computeShaderKey(): String {
        val data = "bread:filter:$id".toByteArray(Charsets.UTF_8)
        // The 16-byte digest encodes to 22 Base64 characters because padding and line breaks are
        // dropped, and it depends only on id.
        return Base64.encodeToString(
            MessageDigest.getInstance("md5").digest(data),
            Base64.NO_WRAP or Base64.NO_PADDING
        )
    }

    /** 素材是否已在目标目录中就绪。 */
    fun isDownloaded() = when {
        isBtrSource() -> resolveBtrFile().exists()
        else -> resolveJsonFile().exists()
    }

    /** shader.json 的 uri。 */
    fun getShaderUri(): Uri? {
        return when {
            // The key is recomputed on every call.
            isBtrSource() -> UriFactory.buildFileUri(resolveBtrFile().absolutePath, "shader.json", computeShaderKey())
            else -> Uri.fromFile(resolveJsonFile())
        }
    }

}
