/*
 * Tests ZongziApplication's startup and its RxJava error handler under Robolectric, which creates
 * the application class from the manifest. The first test checks that startup stores the
 * application in ZongziApplication and EngineConfig, sets the engine mode and starts Fresco. The
 * second test sends errors to RxJavaPlugins.onError. IOException and ServiceException, even inside
 * an UndeliverableException, must end up in the log. An IllegalArgumentException must reach the
 * current thread's uncaught exception handler.
 */
package com.daldario.zongzi

import com.daldario.filterengine.EngineConfig
import com.daldario.zongzi.network.ServiceException
import com.facebook.drawee.backends.pipeline.Fresco
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ZongziApplicationTest {
    @Test
    fun `the application starts its layers`() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is ZongziApplication)
        assertSame(app, ZongziApplication.instance)
        assertSame(app, EngineConfig.application)
        // The engine mode set at startup is 122.
        assertEquals(122, EngineConfig.mode)
        assertTrue(Fresco.hasBeenInitialized())
    }

    @Test
    fun `the rx handler reports service and io errors and crashes on programming errors`() {
        RuntimeEnvironment.getApplication()
        val offline = IOException("offline")
        RxJavaPlugins.onError(offline)
        val refused = ServiceException("refused")
        // Wrapped in UndeliverableException, but the log must show the inner ServiceException.
        RxJavaPlugins.onError(UndeliverableException(refused))
        // ShadowLog keeps every log call, and only the logged throwables are compared.
        val reported = ShadowLog.getLogs().mapNotNull { it.throwable }
        assertTrue(offline in reported && refused in reported)

        var crash: Throwable? = null
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        // Captures the crash instead of letting it end the test run. The finally block puts the
        // old handler back.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crash = e }
        try {
            val bug = IllegalArgumentException("bug")
            RxJavaPlugins.onError(bug)
            assertSame(bug, crash)
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
    }
}
