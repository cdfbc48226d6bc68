/*
 * Checks VideoSize.find's table of aspect ratio and resolution, and checks that a Project's
 * renderConfig follows its labelType and the composite size held in CompositeSizeSettings.
 */
package com.daldario.zongzi.video

import com.daldario.zongzi.media.AspectRatio
import com.daldario.zongzi.timeline.Project
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The encoder's size: the project's ratio at the composite size chosen in Settings. */
@RunWith(RobolectricTestRunner::class)
class VideoSizeTest {
    private fun size(ratio: AspectRatio, resolution: Int) = VideoSize.find(ratio, resolution).let { it.width to it.height }

    @Test
    fun `each ratio has a size at 480, 720 and 1080, else 16-9 720p`() {
        // The resolution is the short side: 16:9 at 480 is 854×480 and 9:16 at 720 is 720×1280. A
        // resolution with no entry, such as 360, falls back to 16:9 720p.
        assertEquals(854 to 480, size(AspectRatio._16_9, 480))
        assertEquals(720 to 1280, size(AspectRatio._9_16, 720))
        assertEquals(1080 to 1080, size(AspectRatio._1_1, 1080))
        assertEquals(1920 to 1080, size(AspectRatio._16_9, 1080))
        assertEquals(VideoSize._16_9_720P, VideoSize.find(AspectRatio._9_16, 360))
    }

    @Test
    fun `a project renders at its ratio and the composite size`() {
        RuntimeEnvironment.getApplication()
        val project = Project().apply { labelType = AspectRatio._9_16 }
        // The same project gives a different size after compositeSize changes from 720 to 1080, so
        // renderConfig must read the setting each time.
        CompositeSizeSettings.compositeSize = 720
        assertEquals(VideoSize._9_16_720P, project.renderConfig)
        CompositeSizeSettings.compositeSize = 1080
        assertEquals(VideoSize._9_16_1080P, project.renderConfig)
    }
}
