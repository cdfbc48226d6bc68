package com.daldario.zongzi.predict

import android.os.Looper
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.api.service.StorageService
import com.daldario.zongzi.data.model.Sentence
import com.daldario.zongzi.data.model.recut
import com.daldario.zongzi.predict.PredictRepository.PredictException
import com.daldario.zongzi.predict.PredictRepository.PredictStatus.*
import com.daldario.zongzi.predict.PredictRepository.Status
import com.daldario.zongzi.util.md5String
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.exceptions.CompositeException
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ApiServer
import standin.OssServer
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** The auto-subtitle pipeline (PredictRepository) against the OSS and API stand-ins, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class PredictRepositoryTest {
    private val oss = OssServer(18322).apply { log = false }
    private val api = ApiServer(URI(System.getProperty("zongzi.api.host")).port, oss).apply { log = false }

    @Before
    fun start() {
        oss.start()
        api.start()
        // Read once, when OssUploader is first used.
        System.setProperty("zongzi.oss.endpoint", oss.url)
        RuntimeEnvironment.getApplication()
    }

    @After
    fun stop() {
        RxJavaPlugins.setComputationSchedulerHandler(null)
        api.stop()
        oss.stop()
    }

    private class Run(val statuses: List<Status>, val error: Throwable?)

    /** Runs the pipeline to its end; with a [clock], time runs fast (a virtual second every 10 ms). */
    private fun run(predict: Observable<Status>, clock: TestScheduler? = null): Run {
        val statuses = CopyOnWriteArrayList<Status>()
        var error: Throwable? = null
        var done = false
        predict.subscribe({ statuses += it }, { error = it; done = true }, { done = true })
        val deadline = System.currentTimeMillis() + 60_000
        while (!done && System.currentTimeMillis() < deadline) {
            clock?.advanceTimeBy(1, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("the pipeline ended", true, done)
        return Run(statuses, error)
    }

    private fun fastClock() = TestScheduler().also { clock -> RxJavaPlugins.setComputationSchedulerHandler { clock } }

    /** The extracted audio's cache file: named by the md5 of the source's path and the range. */
    private fun cached(source: File, start: Long, end: Long) =
            File(ZongziApplication.cacheDir, "${source.absolutePath}::$start::$end".md5String())

    private fun source(name: String) = File(ZongziApplication.cacheDir, name)

    private val Run.stages get() = statuses.map { it.predictStatus }.distinct()

    private val Run.errors get() = error?.let { (it as? CompositeException)?.exceptions ?: listOf(it) }

    /** A failed stage ends the pipeline in the PredictException of its code alone. */
    private val Run.failure: PredictException
        get() = error as PredictException

    /**
     * The extraction can't run here: Robolectric's MediaExtractor never ends its stream (getSampleTrackIndex stays
     * on the track and advance() is true once more after the last sample), so AudioTrimmer reads past the end and
     * MediaMuxer.writeSampleData throws on the size -1. So the extracted audio is put in the cache, as a first run
     * leaves it, and the pipeline runs from the upload on.
     */
    @Test
    fun `uploads the clip's audio, creates the task, polls it until it succeeds and gets the sentences`() {
        val clip = source("clip.mp4")
        val audio = Random(1).nextBytes(300 * 1024)
        cached(clip, 0, 10_000).writeBytes(audio)

        val result = run(PredictRepository.predict(clip, 0, 10_000))

        assertEquals(null, result.errors)
        // Upload progress comes through OssUploader's 300 ms throttle, so a quick upload may show only its end.
        assertEquals(listOf(EXTRACT_AUDIO, UPLOAD_SUCCESS, ADD_TASK, QUERY, QUERY_SUCCESS), result.stages - UPLOAD)
        assertEquals(listOf(100, 100, 25, 100), result.statuses.filter { it.predictStatus in listOf(EXTRACT_AUDIO, ADD_TASK, QUERY, QUERY_SUCCESS) }.map { it.progress })
        // Initiate, two parts of at most 256 KiB (sent side by side), complete; the object is the extracted file.
        val calls = oss.requests.map { "${it.method} ${Regex("partNumber=\\d+").find(it.query)?.value ?: it.query.substringBefore('=')}" }
        assertEquals(listOf("POST uploads", "PUT partNumber=1", "PUT partNumber=2", "POST uploadId"),
                listOf(calls.first()) + calls.subList(1, calls.size - 1).sorted() + calls.last())
        val location = result.statuses.first { it.predictStatus == UPLOAD_SUCCESS }.uploadUrl!!
        assertArrayEquals(audio, oss.find(location))
        val newTask = api.requests.single { it.method == "POST" && it.path == "/bread/dictation/tasks" }.body
        assertEquals(mapOf("key" to cached(clip, 0, 10_000).name, "url" to location, "duration" to 10_000.0),
                Gson().fromJson(newTask, Map::class.java))
        // Each OSS call is signed with an STS token of the API stand-in (the SDK keeps it while it lasts, 15 minutes).
        assertTrue(oss.requests.all { r -> r.headers.any { it.key.equals("Authorization", true) && it.value.startsWith("OSS STS.") } &&
                r.headers.keys.any { it.equals("x-oss-security-token", true) } })
        assertTrue(StorageService.getOssToken().blockingGet().expiration - System.currentTimeMillis() / 1000 in 890..900)

        val sentences = result.statuses.last().task!!.sentences.recut().map { "${it.begin}-${it.end} ${it.content}" }
        assertEquals(listOf("0-2500 Sentence 1", "3000-5500 Sentence 2", "6000-8500 Sentence 3", "9000-10000 Sentence 4"),
                sentences.toList())
    }

    @Test
    fun `the key is the md5 of path and range, the same clip and range reuse every finished stage, others don't`() {
        val clip = source("cached.mp4")
        val audio = Random(2).nextBytes(120 * 1024)
        cached(clip, 1000, 7000).writeBytes(audio)

        run(PredictRepository.predict(clip, 1000, 7000), fastClock())
        val again = run(PredictRepository.predict(clip, 1000, 7000), fastClock())
        assertEquals(null, again.errors)
        assertEquals(listOf(EXTRACT_AUDIO, UPLOAD_SUCCESS, ADD_TASK, QUERY_SUCCESS), again.stages)
        assertEquals(1, oss.requests.count { it.query == "uploads" })
        assertEquals(1, api.requests.count { it.method == "POST" && it.path == "/bread/dictation/tasks" })
        assertArrayEquals(audio, oss.objects.values.single())

        // Nothing is cached for another range or path, so the audio is extracted: the source has no audio track.
        assertEquals(3, run(PredictRepository.predict(clip, 1000, 8000)).failure.code)
        assertEquals(3, run(PredictRepository.predict(source("other.mp4"), 1000, 7000)).failure.code)
    }

    @Test
    fun `polls 4 rounds plus 6 a minute of audio, warns the round before the last, fails at the last`() {
        api.runningPolls = 100
        for ((end, rounds) in listOf(10_000L to 4, 90_000L to 16)) {
            val clip = source("long-$end.mp4")
            cached(clip, 0, end).writeBytes(Random(3).nextBytes(1024))
            val polls = api.requests.count { it.method == "GET" && it.path.startsWith("/bread/dictation/tasks/") }

            val result = run(PredictRepository.predict(clip, 0, end), fastClock())

            val queries = result.statuses.filter { it.predictStatus == QUERY || it.predictStatus == QUERY_TIMEOUT }
            assertEquals(List(rounds - 2) { QUERY } + QUERY_TIMEOUT, queries.map { it.predictStatus })
            assertEquals((1 until rounds).map { it * (100 / rounds) }, queries.map { it.progress })
            assertEquals(rounds, api.requests.count { it.method == "GET" && it.path.startsWith("/bread/dictation/tasks/") } - polls)
            assertEquals(2, result.failure.code)
        }
    }

    @Test
    fun `a failed stage names its code, and a retry reuses the finished stages`() {
        // An empty extraction can't be uploaded: the upload stage (0).
        val empty = source("empty.mp4")
        cached(empty, 0, 5000).writeBytes(ByteArray(0))
        assertEquals(0, run(PredictRepository.predict(empty, 0, 5000), fastClock()).failure.code)

        // A task the stand-in fails: the query stage (2), without a server message.
        val clip = source("failing.mp4")
        cached(clip, 0, 5000).writeBytes(Random(4).nextBytes(1024))
        api.failDictation = true
        val failed = run(PredictRepository.predict(clip, 0, 5000), fastClock()).failure
        assertEquals(2 to null, failed.code to failed.errorMessage)
        val uploads = oss.requests.count { it.query == "uploads" }

        // The retry uploads nothing and adds no task: it polls the same task, which now succeeds.
        api.failDictation = false
        val retry = run(PredictRepository.predict(clip, 0, 5000), fastClock())
        assertEquals(QUERY_SUCCESS, retry.statuses.last().predictStatus)
        assertEquals(uploads, oss.requests.count { it.query == "uploads" })
        assertEquals(1, api.requests.count { it.method == "POST" && it.path == "/bread/dictation/tasks" })
        assertEquals(listOf("0-2500 Sentence 1", "3000-5000 Sentence 2"), retry.statuses.last().task!!.sentences.recut().map { "${it.begin}-${it.end} ${it.content}" }.toList())
    }

    @Test
    fun `recut splits words at punctuation and gaps and stretches pieces shorter than 500 ms`() {
        fun word(begin: Long, end: Long, content: String, type: String = "word") =
                mapOf("begin" to begin, "end" to end, "content" to content, "type" to type)
        val json = Gson().toJson(listOf(mapOf("begin" to 0, "end" to 3900, "content" to "", "words" to listOf(
                word(0, 100, "a"), word(100, 200, "b"), word(200, 200, ",", "punctuation"),
                word(1000, 1100, "c"), word(1100, 1400, "d"), word(1400, 1400, "?", "punctuation"),
                word(3000, 3400, "e"), word(3500, 3900, "f"), word(3900, 3900, ".", "punctuation"),
                word(4000, 4600, "g")))))
        val sentences = Gson().fromJson(json, Array<Sentence>::class.java).toList()

        // The words after the last punctuation mark are kept.
        assertEquals(listOf("0-501 ab", "1000-1501 cd?", "2899-3400 e", "3500-4600 fg"),
                sentences.recut().map { "${it.begin}-${it.end} ${it.content}" }.toList())
    }
}
