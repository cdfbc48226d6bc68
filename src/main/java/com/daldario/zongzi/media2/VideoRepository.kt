/*
 * Queries MediaStore for MP4 videos, either grouped into buckets as a Single list or streamed as a
 * Flowable. The stream runs on the io scheduler, where MediaEmitter pages through queryPage twenty
 * rows at a time, emits a VideoItem per row, then completes.
 */
package com.daldario.zongzi.media2

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import androidx.annotation.NonNull
import androidx.annotation.UiThread
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.Callable

object VideoRepository {
    private val VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    @UiThread
    fun listBuckets(context: Context): Single<List<MediaBucket>> =
        Single.fromCallable(BucketQueryTask(context))

    /**
     * A null bucketId streams all buckets; BUFFER holds rows not yet requested, and
     * rebatchRequests asks upstream in batches of Flowable.bufferSize().
     */
    fun streamMedia(context: Context, bucketId: String?): Flowable<VideoItem> =
        Flowable.create(MediaEmitter(context, bucketId), BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
            .rebatchRequests(Flowable.bufferSize())

    private fun emitMedia(context: Context, bucketId: String?, emitter: FlowableEmitter<VideoItem>) {
        // Pages run until the resolver returns null or a page has no rows; a 45-video bucket gives
        // pages of 20, 20 and 5 at offsets 0, 20 and 40, then an empty page at 60 ends it.
        var offset = 0
        do {
            val page =
                queryPage(context, bucketId, offset, 20) ?: return
            if (page.count == 0) {
                page.close()
                return
            }
            page.use { cursor ->
                while (cursor.moveToNext() && !emitter.isCancelled) {
                    emitter.onNext(VideoItem.fromCursor(cursor))
                }
            }
            offset += 20
        } while (true)
    }

    private fun queryPage(
        @NonNull context: Context,
        bucketId: String?,
        offset: Int,
        limit: Int
    ): Cursor? {
        val selection = StringBuilder()
        val args = mutableListOf<String>()
        selection.append("${MediaStore.Video.Media.MIME_TYPE}=?")
        args.add("video/mp4")
        if (bucketId != null) {
            selection.append(" AND ${MediaStore.Video.Media.BUCKET_ID}=?")
            args.add(bucketId)
        }
        // Paging is done by appending a LIMIT clause to the sort order
        return context.contentResolver.query(
            VIDEO_URI,
            MediaProjections.MEDIA_COLUMNS,
            selection.toString(),
            args.toTypedArray(),
            "${MediaStore.Video.Media.DATE_ADDED} DESC LIMIT $offset,$limit"
        )
    }

    private class MediaEmitter(
        private val context: Context,
        private val bucketId: String?
    ) : FlowableOnSubscribe<VideoItem> {
        override fun subscribe(emitter: FlowableEmitter<VideoItem>) {
            // An exception thrown by emitMedia leaves subscribe and is delivered by
            // Flowable.create as onError, so onComplete is skipped then.
            if (!emitter.isCancelled) {
                emitMedia(context, bucketId, emitter)
                emitter.onComplete()
            }
        }
    }

    /**
     * The resolver wraps the selection in parentheses, so the clause becomes WHERE (mime_type=?)
     * GROUP BY (bucket_id), giving one row per bucket.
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
                    Timber.d(bucket.toString())
                    buckets.add(bucket)
                }
            }
            return buckets
        }
    }
}
