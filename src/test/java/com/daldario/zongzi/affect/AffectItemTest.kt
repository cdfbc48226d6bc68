/*
 * Checks where AffectItem expects its extracted package. The shader uri is shader.json in a folder
 * named 3 under the given root. isDownloaded stays false until that file exists. TemporaryFolder
 * gives each run an empty root.
 */
package com.daldario.zongzi.affect

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AffectItemTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun `an extracted package points at its shader json and is ready only once that file exists`() {
        val thumbnail = Uri.parse("file:///android_asset/filter_thumbnails/3.png")
        val item = AffectItem("3", "C3", "filters/3.zip", thumbnail, thumbnail, folder.root.path)
        val json = File(folder.root, "3/shader.json")

        assertEquals(Uri.fromFile(json), item.getShaderUri())
        assertFalse(item.isDownloaded())
        json.parentFile!!.mkdirs()
        // The folder alone does not count as downloaded.
        assertFalse(item.isDownloaded())
        json.writeText("{}")
        // Any content in the file is enough.
        assertTrue(item.isDownloaded())
    }
}
