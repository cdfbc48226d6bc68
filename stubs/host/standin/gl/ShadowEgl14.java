// GL stand-in: a Robolectric shadow of android.opengl.EGL14 for the EGL calls the filter engine's
// EglCore and WindowSurface make (see ShadowGles20). It answers as a working EGL would - a display,
// a config, a context, window and pbuffer surfaces - and shows nothing. With -Dzongzi.gl.log=true it prints the
// calls.
package standin.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for EGL14 without a driver: each display, config, context and surface is a new handle
 * from one shared counter, calls report success and nothing is shown; each swap passes the
 * surface's window and last presentation time to GlRecord.swapListener.
 */
@Implements(EGL14.class)
public class ShadowEgl14 {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final ThreadLocal<EGLContext> current = new ThreadLocal<>();

    private static <T> T create(Class<T> type) {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(long.class, nextHandle.getAndIncrement()));
    }

    @Implementation
    protected static EGLDisplay eglGetDisplay(int displayId) {
        GlRecord.log("eglGetDisplay(" + displayId + ")");
        return create(EGLDisplay.class);
    }

    @Implementation
    protected static boolean eglInitialize(EGLDisplay dpy, int[] major, int majorOffset, int[] minor, int minorOffset) {
        major[majorOffset] = 1;
        minor[minorOffset] = 4;
        GlRecord.log("eglInitialize");
        return true;
    }

    @Implementation
    protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attribList, int attribListOffset, EGLConfig[] configs,
            int configsOffset, int configSize, int[] numConfig, int numConfigOffset) {
        if (configs != null && configSize > 0) {
            configs[configsOffset] = create(EGLConfig.class);
        }
        // One config is always reported and the attribute list is ignored, whereas a real EGL
        // counts the configs that match it.
        numConfig[numConfigOffset] = 1;
        GlRecord.log("eglChooseConfig");
        return true;
    }

    @Implementation
    protected static EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext shareContext, int[] attribList, int offset) {
        GlRecord.log("eglCreateContext");
        return create(EGLContext.class);
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object win, int[] attribList, int offset) {
        GlRecord.log("eglCreateWindowSurface(" + win + ")");
        EGLSurface surface = create(EGLSurface.class);
        GlRecord.windows.put(surface, win);
        return surface;
    }

    @Implementation
    protected static EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribList, int offset) {
        GlRecord.log("eglCreatePbufferSurface");
        return create(EGLSurface.class);
    }

    @Implementation
    protected static boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext ctx) {
        current.set(ctx);
        GlRecord.log("eglMakeCurrent");
        return true;
    }

    @Implementation
    protected static EGLContext eglGetCurrentContext() {
        EGLContext context = current.get();
        return context != null ? context : EGL14.EGL_NO_CONTEXT;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        GlRecord.log("eglSwapBuffers");
        java.util.function.BiConsumer<Object, Long> listener = GlRecord.swapListener;
        if (listener != null) {
            listener.accept(GlRecord.windows.get(surface), GlRecord.presentationTimes.getOrDefault(surface, 0L));
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        GlRecord.log("eglDestroySurface");
        GlRecord.windows.remove(surface);
        GlRecord.presentationTimes.remove(surface);
        return true;
    }

    @Implementation
    protected static boolean eglDestroyContext(EGLDisplay dpy, EGLContext ctx) {
        GlRecord.log("eglDestroyContext");
        return true;
    }

    @Implementation
    protected static boolean eglReleaseThread() {
        current.remove();
        return true;
    }

    @Implementation
    protected static boolean eglTerminate(EGLDisplay dpy) {
        GlRecord.log("eglTerminate");
        return true;
    }

    @Implementation
    protected static int eglGetError() {
        // Always success here, whereas a real EGL gives the error left by the thread's last EGL
        // call.
        return EGL14.EGL_SUCCESS;
    }
}
