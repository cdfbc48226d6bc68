package com.daldario.zongzi.media2

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import androidx.annotation.NonNull
import androidx.annotation.UiThread
import f.b.a_2
import f.b.g_2
import f.b.i_2
import f.b.j_2
import f.b.m0.b_2
import f.b.z
import java.util.concurrent.Callable

object VideoRepository {
    private val VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    @UiThread
    fun listBuckets(context: Context): z<List<MediaBucket>> =
        z.a(BucketQueryTask(context))

    fun streamMedia(context: Context, bucketId: String?): g_2<VideoItem> =
        g_2.a(MediaEmitter(context, bucketId), a_2.BUFFER)
            .b(b_2.b())
            .a(g_2.f())

    /**
     * Pages through matching videos 20 rows at a time, newest added first. It stops on a null
     * cursor or an empty page.
     */
    private fun emitMedia(context: Context, bucketId: String?, emitter: i_2<VideoItem>) {
        var offset = 0
        do {
            val pResult =
                queryPage(context, bucketId, offset, 20) ?: return
            // An empty page means the offset has passed the last row. That page must be closed
            // here, because use is not reached.
            if (pResult.count == 0) {
                pResult.close()
                return
            }
            pResult.use { cursor ->
                while (cursor.moveToNext() && !emitter.isCancelled) {
                    emitter.onNext(VideoItem.fromCursor(cursor))
                }
            }
            // Offsets run 0, 20, 40 and so on. The offset advances by the page size whether or not
            // every row was emitted.
            offset += 20
        } while (true)
    }

    private fun queryPage(
        @NonNull context: Context,
        bucketId: String?,
        offset: Int,
        limit: Int
    ): Cursor? {
        // Only video/mp4 is selected, and a null bucketId lists videos from every bucket. Values
        // go through selection args rather than into the SQL text.
        val bucketExp = StringBuilder()
        val args = mutableListOf<String>()
        bucketExp.append("${MediaStore.Video.Media.MIME_TYPE}=?")
        args.add("video/mp4")
        if (bucketId != null) {
            bucketExp.append(" AND ${MediaStore.Video.Media.BUCKET_ID}=?")
            args.add(bucketId)
        }
        // Paging is done by appending a LIMIT clause to the sort order
        return context.contentResolver.query(
            VIDEO_URI,
            MediaProjections.MEDIA_COLUMNS,
            bucketExp.toString(),
            args.toTypedArray(),
            "${MediaStore.Video.Media.DATE_ADDED} DESC LIMIT $offset,$limit"
        )
    }

    private class MediaEmitter(
        private val context: Context,
        private val bucketId: String?
    ) : j_2<VideoItem> {
        override fun a(e: i_2<VideoItem>) {
            // Skips querying entirely when already cancelled. onComplete follows once paging ends.
            if (!e.isCancelled) {
                emitMedia(context, bucketId, e)
                e.onComplete()
            }
        }
    }

    /**
     * Yields one row per bucket through the GROUP BY carried in the selection, ordered by
     * DATE_MODIFIED descending.
     */
    private class BucketQueryTask(private val context: Context) : Callable<List<MediaBucket>> {
        override fun call(): List<MediaBucket> {
            val buckets = mutableListOf<MediaBucket>()
            // The selection closes the WHERE clause early so a GROUP BY can be appended
            context.contentResolver.query(
                VIDEO_URI,
                MediaProjections.BUCKET_COLUMNS,
                "${MediaStore.Video.Media.MIME_TYPE}=?) GROUP BY (${MediaStore.Video.Media.BUCKET_ID}",
                arrayOf("video/mp4"),
                "${MediaStore.Video.Media.DATE_MODIFIED} DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val bucket = MediaBucket.fromCursor(cursor)
                    j.a.a_2.b(bucket.toString())
                    buckets.add(bucket)
                }
            }
            // Empty when the resolver returns null or no mp4 videos exist.
            return buckets
        }
    }
}
