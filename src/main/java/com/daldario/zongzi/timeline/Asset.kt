/*
 * Holds one media asset stored in Realm: its key, name, file path, trim window, pixel size, speed,
 * MIME type and thumbnail. Each stored property has a private setter and changes only through its
 * assign method. Duration and the file Uri are computed from the stored values on each read. The
 * onChanged callback is not stored and does nothing until attach replaces it with an AttachAction.
 */
package com.daldario.zongzi.timeline

import android.net.Uri
import com.daldario.zongzi.clip.BeginState
import com.daldario.zongzi.gson.Exclude
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.io.File
import java.util.UUID

open class Asset : RealmObject, BeginState, Attachable {
    @PrimaryKey
    var assetId: String = UUID.randomUUID().toString()
        private set
    var name: String = ""
    var path: String? = null
        private set
    var trimInValue: Long = 0
        private set
    var trimOutValue: Long = 0
        private set

    /**
     * Recomputed on every read as trimOutValue minus trimInValue; trim in 1000 and trim out 4000
     * give 3000. Nothing checks the order of the two, so a trim out below trim in gives a negative
     * duration.
     */
    val duration : Long
        get() = trimOutValue - trimInValue

    var width: Int = 0
        private set
    var height: Int = 0
        private set

    val thumbnailOrNull: String?
        get() = thumbnail
    private var thumbnail: String? = null

    @Exclude
    @Ignore
    override var onChanged: () -> Unit = NoOpCallback
    var speed: Float? = null
        private set

    var mimeType: String? = null
        private set

    /**
     * A null or empty path gives null; any other path becomes a file Uri built from a File.
     */
    val uri: Uri?
        get() {
            // The path property is mutable, so it is copied to a local first to allow the null
            // check to smart-cast.
            val path = path
            if (!path.isNullOrEmpty()) {
                val file = File(path)
                return Uri.fromFile(file)
            }
            return null
        }

    constructor()

    /**
     * The given projectId becomes the asset's name.
     */
    constructor(projectId: String) : this() {
        name = projectId
    }

    fun assignSpeed(value: Float?) {
        speed = value
    }

    fun assignHeight(value: Int) {
        height = value
    }

    fun assignTrimIn(value: Long) {
        trimInValue = value
    }

    fun assignWidth(value: Int) {
        width = value
    }

    fun assignTrimOut(value: Long) {
        trimOutValue = value
    }

    fun assignMimeType(value: String?) {
        mimeType = value
    }

    fun assignThumbnail(value: String?) {
        thumbnail = value
    }

    fun assignPath(value: String?) {
        path = value
    }

    /**
     * A single shared instance serves as the default callback for every Asset.
     */
    private object NoOpCallback : () -> Unit {
        override operator fun invoke() {
        }
    }
}
