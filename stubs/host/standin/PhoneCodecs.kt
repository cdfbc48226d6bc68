// Stand-in for the phone's media codecs (MediaExtractor, MediaCodec, MediaMuxer) on Robolectric's media shadows; see PhoneCodecs below.
package standin

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.gl.GlRecord

/**
 * Stand-in for the phone's media codecs (MediaExtractor, MediaCodec and MediaMuxer, which these machines lack), on
 * Robolectric's media shadows: [add] gives a phone video to the extractor as a phone's would read it (an H.264 video
 * track of one sample a frame, a key frame each second, and an AAC audio track of 1024-sample frames, each sample
 * with its time and flags; [ShadowPhoneExtractor]), an H.264 decoder that takes the samples and outputs a frame for
 * each (released onto its surface), and an H.264 encoder whose input surface ([ShadowPhoneCodec]) takes each frame
 * the GL stand-in swaps onto it and outputs it as an access unit. ShadowMediaMuxer writes the samples it is given
 * to the output file. Nothing is decoded or encoded for real: the frames are small markers.
 */
object PhoneCodecs {
    private const val VIDEO = MediaFormat.MIMETYPE_VIDEO_AVC
    private const val AUDIO = MediaFormat.MIMETYPE_AUDIO_AAC
    private const val SAMPLE_RATE = 44100
    private val START_CODE = byteArrayOf(0, 0, 0, 1)

    /** The formats the H.264 encoder was configured with, in order (mime, width, height, bit rate, frame rate …). */
    val encoderFormats = java.util.concurrent.CopyOnWriteArrayList<MediaFormat>()

    /**
     * Puts the video at [path] (as the app opens it) in the phone's codecs: [durationMs] long, [width]×[height], at
     * [frameRate] frames a second, with an audio track when [audio]. With [decoderFails], the H.264 decoder fails
     * when configured, as a phone's codec that can't take the video does.
     */
    fun add(path: String, durationMs: Long, width: Int, height: Int, frameRate: Int = 30, audio: Boolean = true, decoderFails: Boolean = false) {
        val source = DataSource.toDataSource(path)
        val frames = (0 until durationMs * frameRate / 1000).map { i ->
            val sync = i % frameRate == 0L
            ShadowPhoneExtractor.Sample(i * 1_000_000 / frameRate, if (sync) MediaExtractor.SAMPLE_FLAG_SYNC else 0,
                START_CODE + (if (sync) 0x65 else 0x41).toByte() + "frame $i".toByteArray())
        }
        ShadowPhoneExtractor.addTrack(source, MediaFormat.createVideoFormat(VIDEO, width, height).apply {
            setLong(MediaFormat.KEY_DURATION, durationMs * 1000)
            setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1024)
        }, frames)
        if (audio) {
            val samples = (0 until durationMs * SAMPLE_RATE / 1000 / 1024).map { i ->
                ShadowPhoneExtractor.Sample(i * 1024 * 1_000_000 / SAMPLE_RATE, MediaExtractor.SAMPLE_FLAG_SYNC,
                    byteArrayOf(0x21, 0x10) + "audio $i".toByteArray())
            }
            ShadowPhoneExtractor.addTrack(source, MediaFormat.createAudioFormat(AUDIO, SAMPLE_RATE, 2).apply {
                setLong(MediaFormat.KEY_DURATION, durationMs * 1000)
                setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(byteArrayOf(0x12, 0x10)))
            }, samples)
        }

        ShadowMediaCodec.addDecoder(VIDEO, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            // The decoded frame goes to the surface; the output buffer carries the sample on.
            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {
                output.put(input)
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                if (decoderFails) {
                    throw ReflectionHelpers.callConstructor(MediaCodec.CodecException::class.java,
                        ClassParameter.from(Int::class.java, -38), ClassParameter.from(Int::class.java, 0),
                        ClassParameter.from(String::class.java, "the decoder can't take $path"))
                }
            }
        }))
        ShadowMediaCodec.addEncoder(VIDEO, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) {
                if (input.hasRemaining()) output.put(START_CODE).put(0x65).put(input)
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                encoderFormats.add(format)
                if (System.getProperty("zongzi.log") == "true") println("[codecs] encoder configured: $format")
            }
        }))
        GlRecord.swapListener = java.util.function.BiConsumer { window, timeNs ->
            ShadowPhoneCodec.frameDrawn(window, timeNs, "frame at $timeNs ns".toByteArray())
        }
    }
}
