/*
 * Steps one FilterChain through blur, enable, disable, image and reset, checking isIdentity after
 * each step.
 */
package com.daldario.filterengine.effect

import android.graphics.Bitmap
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The chain's stages over the GL stand-in: it draws nothing while every stage is off. */
@RunWith(RobolectricTestRunner::class)
class FilterChainTest {

    @Test
    fun `the blur runs only while enabled, and a reset chain keeps no watermark`() {
        RuntimeEnvironment.getApplication()
        val chain = FilterChain().apply { setBlurIntensity(50f) }
        // A blur intensity alone does not count while the chain is disabled.
        assertTrue(chain.isIdentity)
        chain.setEnabled(true)
        assertFalse(chain.isIdentity)

        chain.setEnabled(false)
        chain.setImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        // With the chain disabled again, a set image alone still makes it non-identity until reset
        // clears it.
        assertFalse(chain.isIdentity)
        chain.reset()
        assertTrue(chain.isIdentity)
    }
}
