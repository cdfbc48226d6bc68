package com.daldario.zongzi.dictation

import com.daldario.zongzi.ZongziApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DictationHelperTest {
    @Test
    fun `a failed stage ends in its status exception`() {
        RuntimeEnvironment.getApplication()
        // OssUploader, which the pipeline builds its upload with, reads this once: PredictRepositoryTest's OSS stand-in.
        System.setProperty("zongzi.oss.endpoint", "http://localhost:18322")
        // No such video, so the audio can't be extracted: stage 1.
        val error = DictationHelper.predictAudio(File(ZongziApplication.cacheDir, "none.mp4"), 0, 5000).test().await().errors().single()
        assertEquals(1, (error as DictationHelper.StatusException).status)
    }
}
