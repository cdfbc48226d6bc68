package com.daldario.filterengine.texture

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Textures over the GL stand-in, whose calls are read from its log. */
@RunWith(RobolectricTestRunner::class)
class TextureTest {

    /** The GL calls that [block] makes, as the stand-in logs them. */
    private fun glCalls(block: () -> Unit): List<String> {
        // Saved so the finally block can restore the real stdout.
        val out = System.out
        val logged = ByteArrayOutputStream()
        // setProperty returns the previous value. The finally block restores it, or clears the
        // property if it was unset.
        val log = System.setProperty("zongzi.gl.log", "true")
        // Autoflush pushes each printed line into the buffer at once.
        System.setOut(PrintStream(logged, true))
        try {
            block()
        } finally {
            System.setOut(out)
            if (log == null) System.clearProperty("zongzi.gl.log") else System.setProperty("zongzi.gl.log", log)
        }
        return logged.toString().lines().filter { it.startsWith("[gl] ") }
    }

    @Test
    fun `a resized pool deletes each old slot once, and mipmaps are built for the slot just drawn`() {
        RuntimeEnvironment.getApplication()
        // Two slots at 4 by 4. Resizing to 8 by 8 must delete both framebuffers and both textures
        // exactly once.
        val pool = FrameBufferPool(2).apply { ensureSize(4, 4) }
        val resized = glCalls { pool.ensureSize(8, 8) }
        assertEquals(2, resized.count { it.startsWith("[gl] glDeleteFramebuffers") })
        assertEquals(2, resized.count { it.startsWith("[gl] glDeleteTextures") })

        val mipmapped = FrameBufferPool(2, true).apply { ensureSize(4, 4) }
        // Three rounds over two slots, so the check also covers the wrap back to the first slot.
        repeat(3) {
            val drawn = glCalls { mipmapped.bind(); mipmapped.swap() }
            // The last texture bind in each round must be the slot now at index 0.
            assertEquals("[gl] glBindTexture(0xde1, ${mipmapped[0].textureId})", drawn.last { it.contains("glBindTexture") })
        }
    }

    @Test
    fun `a released renderer deletes its external texture and its frames`() {
        RuntimeEnvironment.getApplication()
        val renderer = OesTextureRenderer(8, 8)
        lateinit var frames: TextureInput
        // render's log gives the external texture's id: the first bind on that target names it.
        val drawn = glCalls { frames = renderer.render("input", 1) }
        val external = drawn.first { it.startsWith("[gl] glBindTexture(0x8d65, ") }.substringAfter(", ").removeSuffix(")")

        val released = glCalls { renderer.release() }
        // Release deletes the external texture first, then the frame texture.
        assertEquals(
            listOf("[gl] glDeleteTextures([$external])", "[gl] glDeleteTextures([${frames[0].textureId}])"),
            released.filter { it.startsWith("[gl] glDeleteTextures") }
        )
    }

    @Test
    fun `a bitmap uploaded again is not recycled`() {
        RuntimeEnvironment.getApplication()
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The same bitmap is uploaded twice in a row.
        BitmapTexture(true, false).apply { upload(bitmap); upload(bitmap) }
        assertFalse(bitmap.isRecycled)
    }
}
