/*
 * Makes 300x300 square video thumbnails, either from the MediaStore mini thumbnail of a media id
 * or from a frame decoded at a given time, as Singles that run on the subscribing scheduler. Both
 * tasks centre-crop, scale and share one byte-bounded LRU cache, keyed by path or by path and
 * time. Every failure yields one lazily decoded placeholder that is never cached, so a failed load
 * is tried again on the next request.
 */
package com.daldario.zongzi.media2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.util.LruCache
import com.daldario.zongzi.R
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.util.report
import io.reactivex.Single
import io.reactivex.functions.Function
import timber.log.Timber
import java.io.File
import java.util.concurrent.Callable
import kotlin.math.min

object ThumbnailLoader {

    /**
     * At 4 bytes per pixel a 300x300 thumbnail takes 360,000 bytes, so about 55 fit before
     * eviction.
     */
    private val thumbnailCache = ThumbnailLruCache(20_000_000)
    /**
     * Decoded once on first use and shared by every caller, so it must not be recycled.
     */
    private val placeholder by lazy(PlaceholderBitmap)

    /**
     * A null path skips decoding and yields the placeholder at once.
     */
    fun loadFrameThumbnail(path: String?, timeMs: Long): Single<Bitmap> =
        if (path != null) {
            Single.fromCallable(FrameThumbnailTask(path, timeMs))
                .onErrorReturn(FrameErrorFallback)
        } else {
            Single.just(placeholder)
        }

    fun loadMediaThumbnail(mediaId: Long, path: String): Single<Bitmap> =
        Single.fromCallable(MediaStoreThumbnailTask(path, mediaId))
            .onErrorReturn(ThumbnailErrorFallback)

    // Cache size is measured in bytes of bitmap memory
    class ThumbnailLruCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
        // Each entry counts its bitmap's byteCount against maxSize; a null value counts as 0.
        override fun sizeOf(key: String?, value: Bitmap?): Int =
            value?.byteCount ?: 0
    }

    private class MediaStoreThumbnailTask(
        private val path: String,
        private val mediaId: Long
    ) : Callable<Bitmap> {
        override fun call(): Bitmap {
            // Media thumbnails are keyed by path, frame thumbnails by path and time.
            var thumbnail = thumbnailCache.get(path)
            if (thumbnail == null) {
                val miniThumbnail = MediaStore.Video.Thumbnails.getThumbnail(
                    ZongziApplication.contentResolver,
                    mediaId,
                    MediaStore.Video.Thumbnails.MINI_KIND,
                    null
                )
                if (miniThumbnail != null) {
                    // Centre crop: for a 320x240 mini thumbnail edge is 240, the crop starts at x
                    // 40, y 0, and the 240x240 result is then scaled to 300x300.
                    val edge = min(miniThumbnail.width, miniThumbnail.height)
                    val cropped = Bitmap.createBitmap(
                        miniThumbnail,
                        (miniThumbnail.width - edge) / 2,
                        (miniThumbnail.height - edge) / 2,
                        edge,
                        edge
                    )
                    thumbnail = Bitmap.createScaledBitmap(cropped, 300, 300, true)
                    miniThumbnail.recycle()
                    thumbnailCache.put(path, thumbnail)
                } else {
                    thumbnail = placeholder
                }
            }
            return thumbnail!!
        }
    }

    private class FrameThumbnailTask(
        private val path: String,
        private val timeMs: Long
    ) : Callable<Bitmap> {
        override fun call(): Bitmap {
            var thumbnail = thumbnailCache.get("$path@$timeMs")
            if (thumbnail == null) {
                val retriever = MediaMetadataRetriever()
                // Any exception from opening the file or reading the frame is logged, reported and
                // turned into the placeholder; finally always releases the retriever.
                try {
                    retriever.setDataSource(
                        ZongziApplication.instance,
                        Uri.fromFile(File(path))
                    )
                    // Frame time is expected in microseconds
                    val frame = retriever.getFrameAtTime(timeMs * 1000)
                    // Same centre crop as the media task, e.g. a 1920x1080 frame gives edge 1080
                    // starting at x 420.
                    val edge = min(frame.width, frame.height)
                    val cropped = Bitmap.createBitmap(
                        frame,
                        (frame.width - edge) / 2,
                        (frame.height - edge) / 2,
                        edge,
                        edge
                    )
                    thumbnail = Bitmap.createScaledBitmap(cropped, 300, 300, true)
                    frame.recycle()
                    // Path and time together form the key, so frames of one video at different
                    // times are cached separately.
                    thumbnailCache.put("$path@$timeMs", thumbnail)
                } catch (err: Exception) {
                    Timber.e(err)
                    err.report()
                    return placeholder
                } finally {
                    retriever.release()
                }
            }
            return thumbnail!!
        }
    }

    /**
     * Turns any error reaching the Single into the placeholder, so subscribers never get onError.
     */
    private object ThumbnailErrorFallback : Function<Throwable, Bitmap> {
        override fun apply(err: Throwable): Bitmap {
            return placeholder
        }
    }

    private object FrameErrorFallback : Function<Throwable, Bitmap> {
        override fun apply(err: Throwable): Bitmap {
            return placeholder
        }
    }

    private object PlaceholderBitmap : () -> Bitmap {
        override fun invoke(): Bitmap {
            return BitmapFactory.decodeResource(
                ZongziApplication.resources,
                R.drawable.thumbnail_project_damaged
            )
        }
    }
}
