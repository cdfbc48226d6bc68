/*
 * Column lists for the two MediaStore video queries; the fromCursor factories read columns by
 * index, so reordering an array breaks them.
 */
package com.daldario.zongzi.media2

import android.provider.MediaStore

object MediaProjections {
    /**
     * The COUNT entry gives the number of videos in each bucket once the query groups by bucket
     * id.
     */
    val BUCKET_COLUMNS: Array<String> = arrayOf(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.BUCKET_ID,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        "COUNT(${MediaStore.Video.Media.BUCKET_ID})",
        "MAX(${MediaStore.Video.Media._ID})",
        MediaStore.Video.Media.DATA
    )

    val MEDIA_COLUMNS = arrayOf(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DURATION
    )
}
