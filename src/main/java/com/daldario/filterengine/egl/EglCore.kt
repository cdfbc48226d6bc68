/*
 * Sets up EGL for GLES 2 rendering. The constructor gets the default display, initializes it,
 * picks an 8-bit RGBA config and creates a context that shares objects with sharedContext when one
 * is given. Window surfaces are made from that same config, made current with the one context,
 * swapped and stamped. release tears down the context and the display.
 */
package com.daldario.filterengine.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface

/**
 * An EGL display, config and GLES 2 context (in the shape of Grafika's EglCore). FLAG_RECORDABLE
 * asks for a config that can feed a MediaCodec input surface.
 */
class EglCore(sharedContext: EGLContext? = null, flags: Int = 0) {
    val eglDisplay: EGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val eglConfig: EGLConfig
    val eglContext: EGLContext

    init {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) throw RuntimeException("unable to get EGL14 display")
        val version = IntArray(2)
        // Writes the major version into version[0] and the minor version into version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw RuntimeException("unable to initialize EGL14")
        }
        // Builds a flat key/value list. EGL_NONE has to come last to end it, so it is appended
        // only after the optional recordable pair.
        val attributes = mutableListOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT
        )
        if (flags and FLAG_RECORDABLE != 0) {
            attributes += listOf(EGL_RECORDABLE_ANDROID, 1)
        }
        attributes += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for at most one config. The call can succeed with count 0, meaning nothing matched,
        // so both results are checked.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes.toIntArray(), 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw RuntimeException("unable to find a suitable EGLConfig")
        }
        // count[0] is at least 1 here, so configs[0] has been filled.
        eglConfig = configs[0]!!
        // The client version must be 2 to match the EGL_OPENGL_ES2_BIT requested in the config.
        eglContext = EGL14.eglCreateContext(
            eglDisplay,
            eglConfig,
            sharedContext ?: EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE),
            0
        )
        if (eglContext == EGL14.EGL_NO_CONTEXT) throw RuntimeException("unable to create EGL context")
    }

    fun createWindowSurface(surface: Any): EGLSurface {
        return EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)
            ?: throw RuntimeException("surface was null")
    }

    /**
     * Uses the same surface for drawing and reading.
     */
    fun makeCurrent(surface: EGLSurface) {
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            throw RuntimeException("eglMakeCurrent failed")
        }
    }

    /**
     * Returns EGL's result and does not throw on failure.
     */
    fun swapBuffers(surface: EGLSurface): Boolean = EGL14.eglSwapBuffers(eglDisplay, surface)

    /**
     * nsecs is the frame's timestamp in nanoseconds, attached to the next swap.
     */
    fun setPresentationTime(surface: EGLSurface, nsecs: Long) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, surface, nsecs)
    }

    fun releaseSurface(surface: EGLSurface) {
        EGL14.eglDestroySurface(eglDisplay, surface)
    }

    fun release() {
        // Unbinds the context from this thread before destroying it, then frees the thread's EGL
        // state and terminates the display.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(eglDisplay)
    }

    companion object {
        /**
         * A bit for the flags argument; it adds the recordable attribute when choosing the config.
         */
        const val FLAG_RECORDABLE = 0x01
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
