/*
 * Holds one folder of MP4 videos, built from a row of the grouped bucket query, and hands its
 * thumbnail loading to ThumbnailLoader with the row's id and path.
 */
package com.daldario.zongzi.media2

import android.database.Cursor
import android.graphics.Bitmap
import io.reactivex.Single

class MediaBucket(
    private val id: Long,
    private val path: String,
    val bucketId: String,
    val name: String,
    val size: Int
) {

    fun loadThumbnail(): Single<Bitmap> =
        ThumbnailLoader.loadMediaThumbnail(id, path)

    override fun toString(): String {
        return "Bucket(id=$id, path=$path, bucketId=$bucketId, name=$name, size=$size)"
    }

    companion object Factory {
        /**
         * Indexes follow the BUCKET_COLUMNS order: 3 is the per-bucket COUNT and 5 is the file
         * path.
         */
        fun fromCursor(cursor: Cursor): MediaBucket {
            return MediaBucket(
                id = cursor.getLong(0),
                path = cursor.getString(5),
                bucketId = cursor.getString(1),
                name = cursor.getString(2),
                size = cursor.getInt(3)
            )
        }
    }
}
