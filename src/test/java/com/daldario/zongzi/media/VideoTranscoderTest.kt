package com.daldario.zongzi.media

import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.affect.AffectManager
import com.daldario.zongzi.entity.element.TextElement
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.timeline.Clip
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.timeline.Timeline
import com.daldario.zongzi.video.CompositeSizeSettings
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.Schedulers
import android.media.MediaCodec
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.PhoneCodecs
import standin.gl.GlRecord
import java.io.File

/**
 * The export: a phone video (3 s, 1280×720, 30 fps, with audio; PhoneCodecs) trimmed to 0.5–2.5 s, with filter C2
 * at 50, border 1 and two subtitles, goes through the extractor, the decoder, the filter engine (GL stand-in), the
 * encoder and the muxer into <output folder>/<millis>.mp4.
 */
@RunWith(RobolectricTestRunner::class)
class VideoTranscoderTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * With the default trimOut of 2500, the export covers 2 s of the 3 s source.
     */
    private fun project(source: String, trimOut: Long = 2500): Project {
        // The main-thread scheduler is swapped for a trampoline so that loadAffect's main-thread
        // steps run on this thread and blockingGet can return. It is reset afterwards so the
        // transcode uses the normal scheduler.
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        // The filter "2" and the border "1" loaded here are the ids the asset passes to
        // assignThumbnail and assignMimeType below.
        AffectManager.loadAffect(AffectManager.findFilter("2")!!).blockingGet()
        AffectManager.loadAffect(AffectManager.findBorder("1")!!).blockingGet()
        RxAndroidPlugins.reset()
        return Project().apply {
            labelType = AspectRatio._16_9
            assets.add(Asset(id).apply {
                assignPath(source)
                assignTrimIn(500)
                assignTrimOut(trimOut)
                assignWidth(1280)
                assignHeight(720)
                assignThumbnail("2")
                // A speed of 50 is the filter intensity, checked below as a "strength" uniform of
                // 0.5.
                assignSpeed(50f)
                assignMimeType("1")
            })
            assignTimeline(Timeline(1, listOf(
                Clip(0, 0, 900, TextElement().apply { text = "Hello"; originalStyle = "1" }),
                Clip(0, 1000, 1900, TextElement().apply { text = "World"; originalStyle = "1" }))))
        }
    }

    /**
     * Files are named by the current millisecond, inside the export folder.
     */
    private fun target() = File(ZongziApplication.breadVideoDirectory, "${System.currentTimeMillis()}.mp4")

    @Test
    fun `a project is composed into a new mp4 of encoded frames and audio samples`() {
        CompositeSizeSettings.compositeSize = 720
        val source = File(app.filesDir, "VID_0001.mp4").absolutePath
        PhoneCodecs.add(source, 3000, 1280, 720)
        GlRecord.clear()
        val target = target()

        // values() is read right after test(), so these checks rely on the export finishing before
        // transcode returns its values.
        val progress = VideoTranscoder.transcode(app, target.absolutePath, project(source)).test().values()

        val percents = progress.map { it.percent }
        assertEquals(percents.sorted(), percents)
        // Every update but the last has status 0, and the final one is 100% with status 1.
        assertEquals(listOf(0), progress.dropLast(1).map { it.status }.distinct())
        assertEquals(100 to 1, progress.last().let { it.percent to it.status })
        assertTrue(progress.size > 50)

        val encoder = PhoneCodecs.encoderFormats.last()
        // A compositeSize of 720 for a 16:9 project gives a 1280×720 encoder.
        assertEquals(listOf(1280, 720), listOf(encoder.getInteger(MediaFormat.KEY_WIDTH), encoder.getInteger(MediaFormat.KEY_HEIGHT)))
        // ISO-8859-1 maps each byte to one char, so the regexes can match the raw NAL start code
        // and markers.
        val written = target.readText(Charsets.ISO_8859_1)
        // Each an access unit of the frame drawn at the frame clock's time: 30 fps from 0, over the 2 s and, as the
        // clock releases frames until the decoder ends, a few past the end.
        val frames = Regex("\u0000\u0000\u0000\u0001\u0065frame at (\\d+) ns").findAll(written).map { it.groupValues[1].toLong() }.toList()
        // Frame i is stamped round(i·10⁹/30) ns; frame 1, for example, is at 33 333 333 ns.
        assertEquals(frames.indices.map { Math.round(it * 1e9 / 30) }, frames)
        assertTrue(frames.size >= 60)
        // The audio samples of the trim, 0.5 .. 2.5 s: 44100 / 1024 a second.
        assertEquals((22..107).map { "audio $it" }, Regex("audio \\d+").findAll(written).map { it.value }.toList())
        // The filter and the border were drawn, with the intensity.
        assertEquals("0.5", GlRecord.uniforms["strength"])
        // More than 60 draws means the filter and border passes ran for the frames.
        assertTrue(GlRecord.draws.size > 60)
    }

    @Test
    fun `a trim to the video's end keeps the frame at its end`() {
        val source = File(app.filesDir, "VID_0004.mp4").absolutePath
        PhoneCodecs.add(source, 3000, 1280, 720)
        val target = target()
        VideoTranscoder.transcode(app, target.absolutePath, project(source, trimOut = 3000)).test()
        val frames = Regex("\u0000\u0000\u0000\u0001\u0065frame at (\\d+) ns").findAll(target.readText(Charsets.ISO_8859_1))
        // Trimmed 0.5–3.0 s, the last frame lies at 3000 − 500 = 2500 ms, so the source's final
        // frame is kept.
        assertEquals(2_500_000_000L, frames.last().groupValues[1].toLong())
    }

    @Test
    fun `an empty trim ends failed, and a failing decoder ends in an error`() {
        val source = File(app.filesDir, "VID_0002.mp4").absolutePath
        PhoneCodecs.add(source, 3000, 1280, 720)
        // trimOut equal to trimIn leaves nothing to encode: one update, 100% with status 2.
        val empty = VideoTranscoder.transcode(app, target().absolutePath, project(source, trimOut = 500)).test().values()
        assertEquals(listOf(100 to 2), empty.map { it.percent to it.status })

        val broken = File(app.filesDir, "VID_0003.mp4").absolutePath
        PhoneCodecs.add(broken, 3000, 1280, 720, decoderFails = true)
        // The decoder's failure surfaces as the stream's error, not as a status.
        VideoTranscoder.transcode(app, target().absolutePath, project(broken)).test().assertError(MediaCodec.CodecException::class.java)
    }
}
