/*
 * Re-encodes the trimmed range of one source video into a new MP4. MediaExtractor supplies the
 * samples, and a MediaCodec decoder renders video frames onto PreviewPipeline's surface.
 * VideoEncoder then calls frameCallback, which redraws the pipeline with an overlay bitmap from
 * FrameRenderer before each frame is encoded. Audio samples inside the range are copied unchanged,
 * with times shifted so the range starts at zero. Progress goes out through the RxJava emitter,
 * and disposing the subscription cancels the run and deletes the target file.
 */
package com.daldario.zongzi.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.daldario.zongzi.bubble.render.FrameRenderer
import com.daldario.zongzi.preview.PreviewPipeline
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.timeline.Timeline
import com.daldario.zongzi.util.report
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

class VideoTranscoder(
    context: Context,
    private val sourcePath: String,
    private val sourceWidth: Int,
    private val sourceHeight: Int,
    private val targetPath: String,
    private val targetWidth: Int,
    private val targetHeight: Int,
    private val startMillis: Long,
    private val endMillis: Long,
    private val borderId: String?,
    private val intensity: Float?,
    private val filterId: String?,
    private val emitter: ObservableEmitter<Progress>

) {

    /**
     * A portrait target is encoded with a rotation of 90. The pipeline receives the negated value
     * so that it draws into the rotated frame.
     */
    private val rotation = if (targetHeight > targetWidth) 90 else 0
    private val encoder: VideoEncoder = VideoEncoder(
        30.0,
        targetPath,
        targetWidth,
        targetHeight,
        rotation
    )
    private val extractor = MediaExtractor().apply { setDataSource(sourcePath) }
    private var codec: MediaCodec? = null
    private var mimeType: String? = null
    private var videoFormat: MediaFormat? = null
    private lateinit var pipeline: PreviewPipeline
    private var audioTrackIndex: Int = -1
    private var videoTrackIndex: Int = -1

    /**
     * A zero or negative duration makes runTranscode return false before any decoding.
     */
    private val durationMillis: Long by lazy { endMillis - startMillis }
    private val overlayRenderer = FrameRenderer(context, targetWidth, targetHeight)
    /**
     * This runs only from encoder draining, which happens during decoding, after pipeline is
     * assigned.
     */
    private val frameCallback: (Long) -> Unit = { presentationTimeNs: Long ->
        // nanoseconds to milliseconds
        pipeline.setOverlayBitmap(overlayRenderer.renderFrame(presentationTimeNs / 1000000))
        pipeline.render()
    }

    fun setTimeline(timeline: Timeline?) {
        overlayRenderer.setTimeline(timeline)
    }

    fun runTranscode(): Boolean {
        (0 until extractor.trackCount).map {
            Pair(it, extractor.getTrackFormat(it))
        }.forEach { (index, format) ->
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime.startsWith("audio") && audioTrackIndex == -1) {
                extractor.selectTrack(index)
                audioTrackIndex = index
                encoder.setAudioFormat(format)
                Timber.d("original audio track: $index , m $format")
            } else if (mime.startsWith("video") && videoTrackIndex == -1) {
                extractor.selectTrack(index)
                videoTrackIndex = index
                mimeType = mime
                videoFormat = format
                Timber.d("original video track: $index , m $format")
            }
        }

        if (mimeType == null || videoFormat == null || durationMillis <= 0) {
            return false
        }

        // This call comes before PreviewPipeline is built, so the encoder's EGL surface is already
        // current when the pipeline is created.
        encoder.setFrameWriter(frameCallback)

        pipeline = PreviewPipeline(
            sourceWidth,
            sourceHeight,
            targetWidth,
            targetHeight,
            -rotation,
            filterId = filterId,
            intensity = intensity,
            borderId = borderId
        )

        try {
            codec = MediaCodec.createDecoderByType(mimeType!!)
            // The decoder outputs to the pipeline's surface, so releasing an output buffer with
            // render=true hands that frame to the pipeline.
            codec?.configure(videoFormat, pipeline.surface, null, 0)
            codec?.start()
            return decodeFrames()
        } catch (e: IOException) {
            Timber.e(e)
            e.report()
            return false
        } finally {
            // Done, cancelled or failed, the decoder and the extractor are freed.
            codec?.release()
            extractor.release()
        }
    }

    private fun decodeFrames(): Boolean {
        // Seeks 500 ms before the start, to the previous sync frame, so decoding begins at a key
        // frame. Example: a start of 2000 ms gives 1,500,000 µs, and a start of 300 ms is clamped
        // to 0.
        extractor.seekTo(max((startMillis - 500) * 1000, 0L), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        var finished = false
        while (!finished) {
            val trackIndex = extractor.sampleTrackIndex
            // Reading stops one second past the end. Example: an end of 10,000 ms stops after
            // 11,000,000 µs.
            if (trackIndex == -1 || extractor.sampleTime > endMillis * 1000 + 1 * 1000 * 1000) {
                break
            }

            // Example: with a start of 2000 ms and a duration of 8000 ms, a sample at 6,000,000 µs
            // gives 0.5, which is reported as 50. Preroll samples give values of zero or less and
            // are not reported.
            min((extractor.sampleTime / 1000f - startMillis) / durationMillis, 1f).apply {
                if (this > 0) {
                    emitter.onNext(Progress((this * 100 + 0.5).toInt(), 0))
                }
            }

            // The video branch returns false when no decoder input buffer frees up within 1 s. In
            // that case the sample is not advanced and is retried on the next pass.
            val needAdvance = when (trackIndex) {
                videoTrackIndex -> {
                    Timber.i("switch to video track")
                    decodeVideoFrame()
                }
                audioTrackIndex -> {
                    Timber.d("draining original audio data")
                    drainAudio()
                    true
                }
                else -> true
            }

            if (needAdvance) {
                finished = !extractor.advance()
            } else {
                finished = trackIndex == -1
            }

            if (isCancelled()) {
                File(targetPath).delete()
                return false
            }
        }

        Timber.i("do the last eos frame")
        try {
            // End of stream is queued with a 1 s wait for an input buffer. queueInput finishes the
            // encoder once the decoder has no more output, and here the encoder is finished
            // directly if queuing fails.
            queueInput(getDecoder().dequeueInputBuffer(1000 * 1000L), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        } catch (e: IllegalStateException) {
            Timber.e("error occurs while do the last eos frame, ${e.message}")
            e.report()
            // The duration in ms times 1,000,000 gives the end time in nanoseconds.
            encoder.finish(durationMillis * 1000 * 1000)
        } catch (e: Exception) {
            Timber.e(e)
            e.report()
        }

        return true
    }

    private fun drainAudio() {
        val info = MediaCodec.BufferInfo()
        // A fresh buffer is allocated for each sample, because VideoEncoder may keep the reference
        // until the muxer starts.
        val buf = ByteBuffer.allocate(16 * 1024 + 100)
        info.apply {
            offset = 0
            size = extractor.readSampleData(buf, 0)
            flags = extractor.sampleFlags
            presentationTimeUs = extractor.sampleTime - startMillis * 1000
        }

        // Samples outside the trimmed range are skipped. Example: with a start of 2000 ms, a
        // sample at 1,900,000 µs shifts to -100,000 and is dropped.
        if (info.presentationTimeUs in 0..(durationMillis * 1000)) {
            encoder.writeSample(buf, info)
        }
    }

    /**
     * Sample times are queued in source time; queueInput shifts them when the decoded frames come
     * out.
     */
    private fun decodeVideoFrame(): Boolean {
        val bufferIndex = getDecoder().dequeueInputBuffer(1000 * 1000L)
        if (bufferIndex < 0) {
            return false
        }

        Timber.d("decode and encode video")
        val buf = getDecoder().getInputBuffer(bufferIndex)
        queueInput(
            bufferIndex,
            0,
            extractor.readSampleData(buf, 0),
            extractor.sampleTime,
            0
        )

        return true
    }

    private fun getDecoder(): MediaCodec {
        return codec!!
    }

    private fun isCancelled(): Boolean {
        return emitter.isDisposed
    }

    /**
     * After queuing one input, this polls the decoder with a 1 µs timeout until it has no more
     * output. Each decoded frame is passed on to the encoder.
     */
    private fun queueInput(bufferIndex: Int, offset: Int, length: Int, presentationTimeUs: Long, flags: Int) {
        val shouldDrain: Boolean
        try {
            getDecoder().queueInputBuffer(bufferIndex, offset, length, presentationTimeUs, flags)
            shouldDrain = flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        } catch (e: IllegalStateException) {
            Timber.e(e)
            e.report()
            // The exception is rethrown so that decodeFrames's end-of-stream path can finish the
            // encoder.
            throw e
        }

        while (true) {
            val info = MediaCodec.BufferInfo()
            val outputBufferIndex = getDecoder().dequeueOutputBuffer(info, 1)
            when {
                outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    Timber.d("no output from decoder available")
                    if (shouldDrain) {
                        Timber.d("eos when dequeueOutputBuffer")
                        encoder.finish(durationMillis * 1000 * 1000)
                    }
                    return
                }
                outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    Timber.d("decoder output format changed: ${getDecoder().outputFormat}")
                }
                outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                    Timber.d("decoder output buffers changed")
                }
                else -> {
                    Timber.d("decoder out index: $outputBufferIndex")
                    // This moves the frame time onto the trimmed timeline, which starts at zero.
                    info.apply { this.presentationTimeUs -= startMillis * 1000 }

                    Timber.d("rawBufferInfo.presentationTimeUs: ${info.presentationTimeUs}")
                    // Empty buffers and preroll frames before the start are released without
                    // rendering. scheduleFrame runs before the frame reaches the pipeline surface,
                    // and scheduleRange runs after it. Multiplying µs by 1000 gives ns, e.g.
                    // 40,000 µs becomes 40,000,000 ns.
                    if (info.size != 0 && info.presentationTimeUs >= 0) {
                        encoder.scheduleFrame(info.presentationTimeUs * 1000)
                        getDecoder().releaseOutputBuffer(outputBufferIndex, true)
                        encoder.scheduleRange(info.presentationTimeUs * 1000, durationMillis * 1000 * 1000)
                    } else {
                        try {
                            getDecoder().releaseOutputBuffer(outputBufferIndex, false)
                        } catch (e: MediaCodec.CodecException) {
                            Timber.e(e)
                            e.report()
                        }
                    }
                }
            }
        }
    }

    /**
     * status is 0 while running, 1 when transcode finished and 2 when it failed.
     */
    class Progress(val percent: Int, val status: Int)

    companion object {
        fun transcode(context: Context, targetPath: String, project: Project): Observable<Progress> {
            return Observable.create(TranscodeEmitter(project, context, targetPath))
        }

        private class TranscodeEmitter(
            private val project: Project,
            private val context: Context,
            private val targetPath: String
        ) : ObservableOnSubscribe<Progress> {
            override fun subscribe(emitter: ObservableEmitter<Progress>) {
                // Only the first asset of the project is transcoded, using its trim points as the
                // range.
                val asset = project.assets[0]!!
                val transcoder = VideoTranscoder(
                    context,
                    sourcePath = asset.path!!,
                    sourceWidth = asset.width,
                    sourceHeight = asset.height,
                    targetPath = targetPath,
                    targetWidth = project.renderConfig.width,
                    targetHeight = project.renderConfig.height,
                    startMillis = asset.trimInValue,
                    endMillis = asset.trimOutValue,
                    filterId = asset.thumbnailOrNull,
                    borderId = asset.mimeType,
                    intensity = asset.speed,
                    emitter = emitter
                )
                transcoder.setTimeline(project.timelineOrThrow)
                // The final value is always reported as 100 percent; status tells success from
                // failure.
                if (transcoder.runTranscode()) {
                    emitter.onNext(Progress(100, 1))
                } else {
                    emitter.onNext(Progress(100, 2))
                }
            }
        }
    }
}
