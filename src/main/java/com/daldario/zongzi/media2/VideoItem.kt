/*
 * Holds one MP4 video row from the paged media query, reading columns by index in MEDIA_COLUMNS
 * order, and loads its thumbnail through ThumbnailLoader by id and path.
 */
package com.daldario.zongzi.media2

import android.database.Cursor
import android.graphics.Bitmap
import io.reactivex.Single

class VideoItem(
    private val id: Long,
    val path: String,
    val duration: Long,
    size: Long
) {

    fun loadThumbnail(): Single<Bitmap> =
        ThumbnailLoader.loadMediaThumbnail(id, path)

    companion object Factory {
        fun fromCursor(cursor: Cursor): VideoItem {
            return VideoItem(
                id = cursor.getLong(0),
                path = cursor.getString(1),
                duration = cursor.getLong(5),
                size = cursor.getLong(2)
            )
        }
    }
}
