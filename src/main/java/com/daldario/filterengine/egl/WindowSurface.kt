package com.daldario.filterengine.egl

import android.graphics.SurfaceTexture
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL window surface over a Surface or a SurfaceTexture (in the shape of Grafika's
 * WindowSurface). release() also releases the Surface when releaseSurface is set, and the EglCore
 * when releaseEglCore is set.
 */
class WindowSurface private constructor(
    private val eglCore: EglCore,
    target: Any,
    private val surface: Surface?,
    private val releaseSurface: Boolean,
    private val releaseEglCore: Boolean
) {
    constructor(eglCore: EglCore, surface: Surface, releaseSurface: Boolean, releaseEglCore: Boolean) :
        this(eglCore, surface, surface, releaseSurface, releaseEglCore)

    constructor(eglCore: EglCore, surfaceTexture: SurfaceTexture) :
        this(eglCore, surfaceTexture, null, false, false)

    private var eglSurface: EGLSurface? = eglCore.createWindowSurface(target)

    fun makeCurrent() {
        eglSurface?.let { eglCore.makeCurrent(it) }
    }

    fun swapBuffers(): Boolean {
        return eglSurface?.let { eglCore.swapBuffers(it) } ?: false
    }

    fun setPresentationTime(nsecs: Long) {
        eglSurface?.let { eglCore.setPresentationTime(it, nsecs) }
    }

    fun release() {
        eglSurface?.let { eglCore.releaseSurface(it) }
        eglSurface = null
        if (releaseSurface) surface?.release()
        if (releaseEglCore) eglCore.release()
    }
}
