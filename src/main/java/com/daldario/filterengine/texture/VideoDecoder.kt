/*
 * Decodes the first video track of a file into a Surface with MediaCodec and loops back to the
 * start when samples run out. open sets up the extractor and codec and starts a DecodeThread, or
 * returns null if any step throws. The thread alternates between feeding compressed samples and
 * draining decoded frames. It parks each output index in a single-slot FrameQueue until
 * renderFrames takes it and renders it to the surface, so decoding runs at most one frame ahead of
 * the consumer. stop ends the loop and closes the queue, after which the thread releases the codec
 * and extractor.
 */
package com.daldario.filterengine.texture

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer

internal class VideoDecoder private constructor(private val path: String, private val surface: Surface) {
  companion object DecoderFactory {
    fun open(path: String, surface: Surface): VideoDecoder? {
      return VideoDecoder(path, surface).let {
        try {
          it.configure()
          it
        } catch (e: Exception) {
          it.stop()
          null
        }
      }
    }
  }

  private var codec: MediaCodec? = null
  val width: Int
    get() = videoWidth

  val height: Int
    get() = videoHeight

  private var videoWidth = 0
  private var videoHeight = 0
  /**
   * Both the consumer thread and the decode thread's error paths clear this, and the loop reads
   * it, hence the volatile.
   */
  @Volatile
  private var decoding = true
  private var frameCount = 0
  private val extractor = MediaExtractor()
  private val frameQueue = FrameQueue()
  private val bufferInfo = MediaCodec.BufferInfo()

  private fun configure() {
    if (!surface.isValid) throw RuntimeException("surface is invalid")

    extractor.setDataSource(path)

    val trackIndex = findTrack(extractor, "video/")
    if (trackIndex < 0) {
      throw RuntimeException("videoTrackIndex is $trackIndex")
    }

    extractor.selectTrack(trackIndex)
    val mediaFormat = extractor.getTrackFormat(trackIndex) ?: throw RuntimeException("track is null")
    // Known as soon as configure finishes, before any frame is decoded.
    videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH)
    videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT)

    codec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME)).also {
      it.configure(mediaFormat, surface, null, 0)
    }

    if (codec == null) throw RuntimeException("decoder is null")
    codec!!.start()

    DecodeThread().start()
  }

  inner class DecodeThread : Thread() {
    override fun run() {
      super.run()
      while (decoding) {
        feedInputBuffer()
        drainOutputBuffer()
      }
      // Teardown runs on the decode thread after the loop, so the codec is never released while it
      // is blocked in a dequeue.
      codec!!.stop()
      codec!!.release()
      extractor.release()
    }
  }

  private fun drainOutputBuffer() {
    try {
      // Waits up to one second. Negative results, such as a timeout or a format-change notice,
      // queue nothing. put blocks while the previous frame is still pending.
      val outIndex = codec!!.dequeueOutputBuffer(bufferInfo, 1000000)
      if (outIndex >= 0) {
        frameQueue.put(FrameInfo(outIndex, bufferInfo.presentationTimeUs, frameCount))
        ++frameCount
      }
      if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
        Log.v("VideoDecoder", "buffer stream end")
      }
    } catch (e: Exception) {
      e.printStackTrace()
      stop()
    }
  }

  private fun feedInputBuffer() {
    try {
      val inIndex = codec!!.dequeueInputBuffer(1000000)
      if (inIndex >= 0) {
        val buffer = getInputBuffer(codec!!, inIndex)
        var sampleSize = extractor.readSampleData(buffer, 0)
        // At end of file, the extractor seeks back to the first sync sample and reads again, so
        // playback loops and the timestamps restart.
        if (sampleSize < 0) {
          // loop decoding
          extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC)
          buffer.clear()
          sampleSize = extractor.readSampleData(buffer, 0)
        }
        // The flags are always 0, so the codec never receives an end-of-stream.
        codec!!.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, 0)
        extractor.advance()
      }
    } catch (e: Exception) {
      e.printStackTrace()
      stop()
    }
  }

  private fun getInputBuffer(codec: MediaCodec, index: Int): ByteBuffer {
    @Suppress("DEPRECATION")
    return codec.inputBuffers[index]
  }

  data class FrameInfo(val outputBufferIndex: Int, val presentationTimeUs: Long, val frameIndex: Int)

  // Single-slot hand-off between the decode thread and its consumer.
  class FrameQueue {
    /**
     * Guards all three fields and serves as the wait/notify monitor.
     */
    private val lock = Object()
    private var content: FrameInfo? = null
    private var closed = false

    /**
     * After close, stores nothing and returns without waiting.
     */
    fun put(content: FrameInfo) {
      synchronized(lock) {
        while (this.content != null && !closed) {
          lock.wait()
        }
        if (!closed) {
          this.content = content
        }
        lock.notify()
      }
    }

    /**
     * Runs block under the lock, then empties the slot and wakes a blocked put. After close, block
     * is skipped.
     */
    fun take(block: (FrameInfo) -> Unit) {
      synchronized(lock) {
        while (this.content == null && !closed) {
          lock.wait()
        }
        if (!closed) {
          block(this.content!!)
          this.content = null
        }
        lock.notify()
      }
    }

    fun close() {
      synchronized(lock) {
        closed = true
        // One notify is enough, because put waits only while the slot is full and take only while
        // it is empty, so at most one of them is ever waiting.
        lock.notify()
      }
    }
  }

  private fun releaseOutputs() {
    try {
      frameQueue.take {
        // Passing true renders the buffer to the surface instead of dropping it.
        codec!!.releaseOutputBuffer(it.outputBufferIndex, true)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  fun stop() {
    decoding = false
    frameQueue.close()
  }

  fun renderFrames() {
    releaseOutputs()
  }

  private fun findTrack(extractor: MediaExtractor, mimeType: String): Int {
    for (i in 0 until extractor.trackCount) {
      val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
      // Substring match, so the first track whose MIME type contains "video/" wins. The result is
      // -1 if no track matches.
      if (mime!!.contains(mimeType)) {
        return i
      }
    }
    return -1
  }
}
