/*
 * Checks, under Robolectric, that VideoRepository reads back the videos PhoneVideos registers:
 * buckets grouped by album with their counts, items newest first for all buckets or for one, and
 * each item's path, duration, thumbnail and frames. Every test adds rows through add, which passes
 * a source under /nowhere whose file name alone comes back, under DCIM/<album> of external
 * storage. Results are read with blocking calls, and names turns a stream into plain file names so
 * that orders compare as lists.
 */
package standin

import android.media.MediaMetadataRetriever
import android.os.Environment
import com.daldario.zongzi.ZongziApplication
import com.daldario.zongzi.media2.ThumbnailLoader
import com.daldario.zongzi.media2.VideoRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The bucket query and paging of VideoRepository against the stand-in media store's SQLite table. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = PhoneVideosTest.App::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneVideosTest {
    /** The app's Application without its start-up (accounts, analytics, filter engine). */
    class App : ZongziApplication() {
        override fun onCreate() {}
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Width and height are fixed at 1280×720 and the duration defaults to 12000 ms; only the order
     * of the dates matters to these tests.
     */
    private fun add(name: String, album: String, date: Long, duration: Long = 12000) =
        PhoneVideos.add(app, File("/nowhere/$name"), duration, 1280, 720, album, date)

    /**
     * A null bucketId means every bucket; toList gathers the whole stream, so any paging inside
     * streamMedia must join its pages without gaps or repeats.
     */
    private fun names(bucketId: String?) = VideoRepository.streamMedia(app, bucketId).toList().blockingGet().map { File(it.path).name }

    @Test
    fun bucketsAndVideosNewestFirst() {
        // The dates rise a, b, c while the albums alternate, so newest-first order and grouping by
        // bucket are checked separately.
        add("a.mp4", "Camera", 1700000000, 5000)
        add("b.mp4", "Trips", 1700000100)
        add("c.mp4", "Camera", 1700000200)

        val buckets = VideoRepository.listBuckets(app).blockingGet()
        assertEquals(listOf("Camera" to 2, "Trips" to 1), buckets.map { it.name to it.size })
        assertEquals(listOf("c.mp4", "b.mp4", "a.mp4"), names(null))
        assertEquals(listOf("c.mp4", "a.mp4"), names(buckets[0].bucketId))
        assertEquals(listOf("b.mp4"), names(buckets[1].bucketId))

        // a.mp4 is the oldest, so it comes last; its 5000 ms, not the default, shows that each
        // row's own duration is read.
        val a = VideoRepository.streamMedia(app, null).toList().blockingGet().last()
        assertEquals(5000L, a.duration)
        assertEquals(File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.mp4").absolutePath, a.path)
    }

    @Test
    fun pagesOfTwenty() {
        // 45 videos, more than two pages of twenty, with dates rising by one per index.
        for (i in 1..45) add("v$i.mp4", "Camera", 1700000000L + i)
        // This .webm is newer than every other video, yet the assertions below expect it neither
        // in the list nor in Camera's count of 45.
        add("other.webm", "Camera", 1800000000)

        assertEquals((45 downTo 1).map { "v$it.mp4" }, names(null))
        assertEquals(listOf("Camera" to 45), VideoRepository.listBuckets(app).blockingGet().map { it.name to it.size })
    }

    @Test
    fun thumbnailsAndMetadata() {
        add("a.mp4", "Camera", 1700000000)
        val item = VideoRepository.streamMedia(app, null).blockingFirst()

        // The stored thumbnail and a frame taken at 3000 ms both come out 300×300, though the
        // video is 1280×720.
        val thumbnail = item.loadThumbnail().blockingGet()
        assertEquals(300 to 300, thumbnail.width to thumbnail.height)
        val frame = ThumbnailLoader.loadFrameThumbnail(item.path, 3000).blockingGet()
        assertEquals(300 to 300, frame.width to frame.height)

        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(item.path)
        assertEquals("12000", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        assertEquals("1280", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
        // 11999000 µs is 11.999 s, just inside the 12 s video, so a frame must exist near its end.
        assertNotNull(retriever.getFrameAtTime(11999000))
    }
}
