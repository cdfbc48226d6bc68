/*
 * Checks that ThumbnailLoader.loadFrameThumbnail returns the frame at the requested time. The test
 * registers a red frame at 0 ms and a blue frame at 2000 ms with the shadow retriever. Asking for
 * 0 ms again checks that the cached path still yields the matching frame.
 */
package com.daldario.zongzi.media2

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThumbnailLoaderTest {
    @Test
    fun `a frame thumbnail shows the frame at the time asked for, also once the path is cached`() {
        val video = File(RuntimeEnvironment.getApplication().filesDir, "VID_frames.mp4")
        val source = DataSource.toDataSource(Uri.fromFile(video).toString())
        for ((ms, colour) in listOf(0L to Color.RED, 2000L to Color.BLUE)) {
            // The shadow retriever keys frames by data source and time in microseconds, hence ms *
            // 1000.
            ShadowMediaMetadataRetriever.addFrame(source, ms * 1000,
                    Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) })
        }
        assertEquals(listOf(Color.RED, Color.BLUE, Color.RED),
                listOf(0L, 2000L, 0L).map { ThumbnailLoader.loadFrameThumbnail(video.absolutePath, it).blockingGet().getPixel(150, 150) })
    }
}
