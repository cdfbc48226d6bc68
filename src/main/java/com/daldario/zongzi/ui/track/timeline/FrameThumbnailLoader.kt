/*
 * Decodes video frames into downscaled, cached thumbnails on one background looper thread and
 * delivers them to callbacks on the main thread. setVideoUri must come first. requestFrame then
 * either returns a cached bitmap, or registers the callback under that time and posts a decode.
 * Each finished decode is cached, then notifyCallbacks hands it to every callback waiting on that
 * time. The callback maps are only touched under the loader's monitor.
 */
package com.daldario.zongzi.ui.track.timeline

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LongSparseArray
import android.util.LruCache
import com.daldario.zongzi.util.coverScale
import timber.log.Timber
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors

/**
 * Thumbnails loader class for loading all thumbnails using only a single thread.
 * Use the [release] method to stop the internal thread inside.
 */
class FrameThumbnailLoader(private val context: Context) {
    interface FrameCallback {
        fun onFrameReady(bitmap: Bitmap?, time: Long)
    }

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Binds to the executor thread's looper, whichever thread reads this property first: the read
     * waits until the init block has prepared that looper.
     */
    private val backgroundHandler by lazy {
        Handler(preparedLooper.take())
    }

    private val preparedLooper = ArrayBlockingQueue<Looper>(1)

    private val mainHandler = Handler(Looper.getMainLooper())

    private val retriever = MediaMetadataRetriever()
    private var videoUri: Uri? = null

    /**
     * A callback waits on at most one time, and timeByCallback maps it back so it can be moved.
     */
    private val callbacksByTime = LongSparseArray<MutableSet<FrameCallback>>()
    private val timeByCallback = HashMap<FrameCallback, Long>()

    /**
     * sizeOf counts bytes, so the cap is 20,000,000 bytes: 300x300 ARGB_8888 bitmaps of 360,000
     * bytes each would fit about 55.
     */
    private val frameCache = FrameBitmapCache(20000000)

    private var released = false

    private class FrameBitmapCache(maxSize: Int) : LruCache<Long, Bitmap>(maxSize) {
        override fun sizeOf(key: Long?, value: Bitmap?): Int {
            return value?.byteCount ?: 0
        }
    }

    init {
        executor.execute {
            Looper.prepare()
            preparedLooper.put(Looper.myLooper())
            // Reading backgroundHandler here builds the Handler on this thread, unless another
            // thread read it first; in that case that thread's blocked take receives the looper
            // just put.
            backgroundHandler.looper
            Looper.loop()
        }
    }

    /**
     * Only the first URI counts; later calls return without changing the source.
     */
    fun setVideoUri(videoUri: Uri) {
        if (this.videoUri != null) {
            return
        }
        this.videoUri = videoUri
        retriever.setDataSource(context, this.videoUri)
    }

    /**
     * Request a frame for the specific time.
     */
    fun requestFrame(time: Long, callback: FrameCallback): Bitmap? {
        synchronized(this) {
            // Return if we have the frame
            frameCache[time]?.let {
                if (!it.isRecycled) {
                    return it
                }
            }
            // Add callback
            registerCallback(time, callback)
        }
        // Decode ahead of the other pending requests
        backgroundHandler.postAtFrontOfQueue {
            decodeFrame(time)
        }
        return null
    }

    private fun registerCallback(time: Long, callback: FrameCallback) {
        // Moves a callback off any older time, so only its latest request notifies it.
        unregisterCallback(callback)
        val set = callbacksByTime[time] ?: HashSet<FrameCallback>().apply {
            callbacksByTime.put(time, this)
        }
        set.add(callback)
        timeByCallback[callback] = time
    }

    private fun takeCallbacks(time: Long): MutableSet<FrameCallback>? {
        val callbacks = callbacksByTime[time]
        callbacksByTime.remove(time)
        callbacks?.forEach { callback ->
            timeByCallback.remove(callback)
        }
        return callbacks
    }

    private fun unregisterCallback(callback: FrameCallback) {
        val time = timeByCallback[callback] ?: return
        timeByCallback.remove(callback)
        callbacksByTime[time]?.remove(callback)
    }

    private fun notifyCallbacks(time: Long) {
        synchronized(this) {
            takeCallbacks(time)?.forEach {
                // This may pass null if the cache evicted the frame after it was decoded.
                it.onFrameReady(frameCache[time], time)
            }
        }
    }

    private fun decodeFrame(time: Long) {
        if (released)
            return
        // Converts milliseconds to microseconds: 1500 ms becomes 1,500,000.
        val frame = retriever.getFrameAtTime(time * 1000)
        if (frame != null) {
            val scaledFrame = frame.coverScale(300)
            frame.recycle()
            frameCache.put(time, scaledFrame)
            // Posted after the cache put, so notifyCallbacks finds the frame in the cache on the
            // main thread.
            mainHandler.post {
                notifyCallbacks(time)
            }
        } else Timber.i("failed to get frame at ${time * 1000}")
    }

    /**
     * Release all the underlying resources.
     */
    fun release() {
        // Decodes still queued see this flag and return without touching the retriever.
        released = true
        synchronized(this) {
            callbacksByTime.clear()
            timeByCallback.clear()
        }
        // On the decode thread, so a decode that is running finishes before the retriever goes.
        backgroundHandler.post { retriever.release() }
        backgroundHandler.removeCallbacks(null)
        // quitSafely lets messages already due, including the retriever release above, run before
        // the loop stops.
        backgroundHandler.post(LooperQuitter)
    }

    private object LooperQuitter : Runnable {
        override fun run() {
            Looper.myLooper()?.quitSafely()
        }
    }
}
