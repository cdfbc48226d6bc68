/*
 * Checks that CompositeVideoEvent.report sends a "composite_video" event to a local ApiServer,
 * with parameters taken from a Project and from the global CompositeSizeSettings. start must run
 * before any report, because it starts the server and then initializes EventTracker against
 * api.url with a signed-out account. Each test builds a project, reports it, waits for the
 * "/events" request the server records, and compares only the parameters named in KEYS. stop shuts
 * the server down after each test.
 */
package com.daldario.zongzi.analytics

import com.daldario.zongzi.entity.element.TextElement
import com.daldario.zongzi.media.AspectRatio
import com.daldario.zongzi.timeline.Asset
import com.daldario.zongzi.timeline.Clip
import com.daldario.zongzi.timeline.Project
import com.daldario.zongzi.timeline.Timeline
import com.daldario.zongzi.video.CompositeSizeSettings
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.ApiServer
import tracking.sdk.core.api.config.AccountProvider
import tracking.sdk.core.event.EventTracker
import java.net.URI

/** The export event reaches the tracker (the API stand-in) with the project's values; empty ones are left out. */
@RunWith(RobolectricTestRunner::class)
class CompositeVideoEventTest {
    /**
     * The port comes from the zongzi.api.host system property, so the build must set it before
     * this class is created.
     */
    private val api = ApiServer(URI(System.getProperty("zongzi.api.host")).port).apply { log = false }

    @Before
    fun start() {
        api.start()
        // Signed out, so that AccountManager is left to SignInTest (its state outlives a test).
        EventTracker.initialize(RuntimeEnvironment.getApplication(), api.url, false, AnalyticsInitializer.EmptyParamsProvider(),
            object : AccountProvider {
                override fun getAuthorization(): String? = null
                override fun getRefreshToken(): String? = null
                override fun getAccessToken(): String? = null
            }, AnalyticsInitializer.DeviceInfoProvider())
    }

    @After
    fun stop() = api.stop()

    /**
     * One asset trimmed to 500–3100 ms, a span of 2600 ms, which is expected to report as "2". The
     * filter id goes through assignThumbnail and the border id through assignMimeType. There is
     * one 900 ms text clip per style, starting at i seconds.
     */
    private fun project(filter: String?, border: String?, styles: List<String>) = Project().apply {
        labelType = AspectRatio._16_9
        assets.add(Asset(id).apply { assignTrimIn(500); assignTrimOut(3100); assignThumbnail(filter); assignMimeType(border) })
        assignTimeline(Timeline(1, styles.mapIndexed { i, style ->
            Clip(0, i * 1000L, i * 1000L + 900, TextElement().apply { text = "Hi"; originalStyle = style })
        }))
    }

    /**
     * Requests recorded before this call are skipped, and the server is polled every 20 ms for up
     * to 10 s. If no event arrived by then, first throws instead of returning.
     */
    private fun reported(project: Project, audioPredict: Boolean): Map<String, String> {
        val before = api.requests.size
        CompositeVideoEvent.report(project, audioPredict)
        val deadline = System.currentTimeMillis() + 10_000
        while (api.requests.drop(before).none { it.path == "/events" } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val body = JsonParser().parse(api.requests.drop(before).first { it.path == "/events" }.body).asJsonObject
        assertEquals("composite_video", body["event"].asString)
        return body["params"].asJsonObject.entrySet().associate { it.key to it.value.asString }
    }

    @Test
    fun `the event carries duration, size, subtitles by use, filter, border and the dictation flag`() {
        // compositeSize is a global that outlives the test, so each test sets it; 1080 is expected
        // to appear as "1080P".
        CompositeSizeSettings.compositeSize = 1080
        assertEquals(mapOf(
            "video_duration" to "2", "video_size" to "1080P", "used_bubbles" to "3,1",
            "used_filters" to "2", "used_borders" to "1", "module_name" to "zongzi", "used_audio_predict" to "true"),
            reported(project("2", "1", listOf("1", "3", "3")), true).filterKeys { it in KEYS })
    }

    @Test
    fun `empty values are left out`() {
        CompositeSizeSettings.compositeSize = 720
        // A null filter, an empty border and no clips drop used_filters, used_borders and
        // used_bubbles from the parameters.
        assertEquals(mapOf("video_duration" to "2", "video_size" to "720P", "module_name" to "zongzi", "used_audio_predict" to "false"),
            reported(project(null, "", emptyList()), false).filterKeys { it in KEYS })
    }

    private companion object {
        /**
         * Only these parameters are compared, so the other parameters the tracker adds don't
         * affect the result.
         */
        val KEYS = setOf("video_duration", "video_size", "used_bubbles", "used_filters", "used_borders", "module_name", "used_audio_predict")
    }
}
