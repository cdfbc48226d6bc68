/*
 * Encodes frames drawn with EGL into an H.264 encoder's input surface and muxes them, along with
 * audio samples passed in unchanged, into an MP4 file. Call order matters: setAudioFormat must
 * come before the muxer starts, and setFrameWriter must come before any scheduling. scheduleFrame
 * and scheduleRange hand drainEncoder to FrameClock, which triggers each frame to be drawn,
 * presented and then collected from the encoder. Audio samples that arrive before the encoder
 * reports its output format are kept in pendingSamples and written once startMuxer adds the
 * tracks. finish flushes the encoder to end of stream and releases everything.
 */
package com.daldario.zongzi.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.daldario.filterengine.egl.EglCore
import com.daldario.filterengine.egl.WindowSurface
import com.daldario.filterengine.gl2.RotationUtils
import timber.log.Timber
import java.nio.ByteBuffer
import kotlin.math.roundToInt

class VideoEncoder(
    private val frameRate: Double,
    target: String,
    private val width: Int,
    private val height: Int,
    private val rotation: Int
) {
    private val muxer: MediaMuxer = MediaMuxer(target, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).apply {
        setOrientationHint(rotation)
    }

    private val encoder = MediaCodec.createEncoderByType("video/avc")
    /**
     * When RotationUtils reports the rotation as sideways, the frame is encoded with swapped
     * dimensions, and the muxer's orientation hint carries the rotation.
     */
    private val outWidth = if (RotationUtils.isSideways(rotation)) height else width
    private val outHeight = if (RotationUtils.isSideways(rotation)) width else height
    private var audioTrackIndex = -1
    private var videoTrackIndex = -1
    private var audioFormat: MediaFormat? = null
    private var muxerStarted = false
    private val pendingSamples: MutableList<Pair<ByteBuffer, MediaCodec.BufferInfo>> = mutableListOf()
    private val videoFormat: MediaFormat =
        MediaFormat.createVideoFormat("video/avc", outWidth, outHeight)
            .apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                // The bitrate in bits per second is three times the pixel count, e.g. 1280x720
                // gives 2,764,800.
                setInteger(MediaFormat.KEY_BIT_RATE, width * height * 3)
                setInteger(MediaFormat.KEY_FRAME_RATE, frameRate.roundToInt())
                // The interval is in seconds, so there is a key frame every second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
    private var windowSurface: WindowSurface? = null
    private val frameClock = FrameClock(frameRate)
    private lateinit var frameWriter: (Long) -> Unit
    private var finished = false

    init {
        // The codec is only configured here. createInputSurface must come after configure and
        // before start, which is why start waits for setFrameWriter.
        encoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }

    fun setFrameWriter(frameWriter: (Long) -> Unit) {
        this.frameWriter = frameWriter
        // The encoder's input surface becomes the current EGL target; frames drawn by
        // frameWriter go into the encoder.
        windowSurface = WindowSurface(EglCore(null, 1), encoder.createInputSurface(), true, true).apply {
            makeCurrent()
        }

        encoder.start()
    }

    /**
     * Draws one frame at the clock's current time, stamps it with that time in nanoseconds, and
     * submits it. It then polls the encoder with a 1 µs timeout and writes out whatever output is
     * ready.
     */
    private fun drainEncoder() {
        windowSurface?.makeCurrent()
        frameWriter(frameClock.currentNano)
        windowSurface?.setPresentationTime(frameClock.currentNano)
        windowSurface?.swapBuffers()

        val info = MediaCodec.BufferInfo()
        var outputBufferIndex = encoder.dequeueOutputBuffer(info, 1)
        while (true) {
            when {
                outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // no output available yet
                    Timber.d("encode frame, no output data available")
                }
                outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    startMuxer()
                }
                outputBufferIndex >= 0 -> {
                    writeEncodedFrame(outputBufferIndex, info)
                }
            }

            outputBufferIndex = encoder.dequeueOutputBuffer(info, 1)

            // A negative code from the repeated poll ends the loop, so status codes are handled
            // only when they come from the first poll. writeEncodedFrame starts the muxer itself
            // if it has not started.
            if (outputBufferIndex < 0) {
                break
            }
        }
    }

    /**
     * Once an audio track has been added to the muxer, later formats are ignored.
     */
    fun setAudioFormat(audioFormat: MediaFormat) {
        if (audioTrackIndex >= 0) {
            return
        }

        this.audioFormat = audioFormat
    }

    fun writeSample(data: ByteBuffer, info: MediaCodec.BufferInfo) {
        // If the muxer started without an audio track, samples are dropped.
        if (muxerStarted && audioTrackIndex < 0) {
            return
        }

        if (muxerStarted) {
            // This narrows the buffer to exactly this sample before muxing.
            data.position(info.offset)
            data.limit(info.offset + info.size)
            muxer.writeSampleData(audioTrackIndex, data, info)
        } else {
            // The buffer is held by reference until startMuxer flushes it.
            pendingSamples.add(Pair(data, info))
        }
    }

    fun scheduleFrame(presentationTimeNs: Long) {
        frameClock.releaseUntil(presentationTimeNs) {
            drainEncoder()
        }
    }

    fun scheduleRange(startTimeNs: Long, endTimeNs: Long) {
        // allow one extra frame at 30 fps, in nanoseconds
        if (startTimeNs <= endTimeNs + 3.3333333333333332E7) {
            frameClock.releaseBuffer(startTimeNs) {
                drainEncoder()
            }
        }
    }

    /**
     * Runs at most once. Remaining clock frames up to endTimeNs are drawn, then end of input is
     * signalled and the encoder drained up to its end of stream; the muxer, the encoder and the
     * EGL surface and context are then released.
     */
    fun finish(endTimeNs: Long) {
        if (finished) {
            return
        }

        finished = true

        frameClock.advanceUntil(endTimeNs) {
            drainEncoder()
        }
        encoder.signalEndOfInputStream()
        val info = MediaCodec.BufferInfo()
        // Each poll waits up to 10 ms, and the loop continues until a buffer carries the
        // end-of-stream flag.
        while (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) {
            val index = encoder.dequeueOutputBuffer(info, 10_000)
            when {
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> startMuxer()
                index >= 0 -> writeEncodedFrame(index, info)
            }
        }

        // The muxer is stopped first, so the file is finalized before the codec and the EGL
        // surface go away.
        muxer.stop()
        muxer.release()
        encoder.stop()
        encoder.release()
        windowSurface?.release()
    }

    /**
     * MediaMuxer needs every track added before start, so the video track is taken from the
     * encoder's output format and the audio track from whatever setAudioFormat stored. Pending
     * samples are then passed through writeSample. If there is no audio track, writeSample drops
     * them.
     */
    private fun startMuxer() {
        if (muxerStarted) {
            return
        }
        val newFormat = encoder.outputFormat
        videoTrackIndex = muxer.addTrack(newFormat)
        audioTrackIndex = audioFormat?.let { muxer.addTrack(it) } ?: -1
        Timber.i("============added video track: $videoTrackIndex, new format is $newFormat")
        Timber.i("============added audio track: $audioTrackIndex, new format is $audioFormat")

        Timber.i("============start muxer============")
        muxer.start()
        muxerStarted = true

        // flush the pending samples
        for ((buf, info) in pendingSamples) {
            writeSample(buf, info)
        }

        pendingSamples.clear()
    }

    /**
     * Codec-config buffers are not muxed, because the muxer takes that data from the track format
     * added in startMuxer. The output buffer is handed back to the encoder in every case.
     */
    private fun writeEncodedFrame(outputBufferIndex: Int, info: MediaCodec.BufferInfo) {
        Timber.d("encode frame, output buffer index > 0")
        val outputBuffer = encoder.getOutputBuffer(outputBufferIndex)
        when {
            (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 -> {
                Timber.d("meet codec config buffer")
            }
            else -> {
                if (!muxerStarted) {
                    Timber.i("====We have outputBufferIndex which is greater than 0, starting muxer")
                    startMuxer()
                }

                outputBuffer!!.position(info.offset)
                outputBuffer.limit(info.offset + info.size)
                // A zero-size buffer, such as a bare end-of-stream marker, gets time 0.
                if (info.size <= 0) {
                    info.presentationTimeUs = 0
                }

                Timber.i("encodeFrame: write sample of size: ${info.size}, time is ${info.presentationTimeUs}")
                muxer.writeSampleData(videoTrackIndex, outputBuffer, info)
            }
        }
        encoder.releaseOutputBuffer(outputBufferIndex, false)
    }
}
