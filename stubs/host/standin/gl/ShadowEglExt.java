// GL stand-in: a Robolectric shadow of android.opengl.EGLExt's presentation time call (see
// ShadowEgl14); it keeps the time for the surface's next swap and, with -Dzongzi.gl.log=true, prints it.
package standin.gl;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowEglExt {
    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay dpy, EGLSurface sur, long time) {
        GlRecord.log("eglPresentationTimeANDROID(" + time + ")");
        GlRecord.presentationTimes.put(sur, time);
        return true;
    }
}
