package com.daldario.filterengine.texture

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.PhoneCodecs

/** The decoder's thread over the phone codecs' stand-in. */
@RunWith(RobolectricTestRunner::class)
class VideoDecoderTest {

    /**
     * Creates the application first; the !! fails the test if open returns null.
     */
    private fun open(path: String): VideoDecoder {
        RuntimeEnvironment.getApplication()
        return VideoDecoder.open(path, Surface(SurfaceTexture(1)))!!
    }

    @Test
    fun `stopped at once, the decode thread ends`() {
        // Registers a 64 by 64 video with no audio track under this path.
        PhoneCodecs.add("/videos/stopped.mp4", 1000, 64, 64, audio = false)
        open("/videos/stopped.mp4").stop()

        // Finds every live DecodeThread and gives each up to five seconds to finish.
        Thread.getAllStackTraces().keys.filter { it is VideoDecoder.DecodeThread }.forEach {
            it.join(5000)
            assertFalse(it.isAlive)
        }
    }

    @Test
    fun `a decoder failing in playback lets the frame consumer go`() {
        PhoneCodecs.add("/videos/failing.mp4", 1000, 64, 64, audio = false)
        // Every buffer sent to this AVC decoder makes process throw a MediaCodec.CodecException,
        // built through reflection.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1024, 1024, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                throw ReflectionHelpers.callConstructor(MediaCodec.CodecException::class.java,
                    ClassParameter.from(Int::class.java, -38), ClassParameter.from(Int::class.java, 0),
                    ClassParameter.from(String::class.java, "decoder error"))
            }
        }))
        val decoder = open("/videos/failing.mp4")

        val released = CountDownLatch(1)
        // renderFrames runs on its own thread, so a hang shows up as a timeout, not a stuck test.
        thread { decoder.renderFrames(); released.countDown() }
        assertTrue(released.await(5, TimeUnit.SECONDS))
    }
}
