// Part of the GL stand-in (the GPU these machines lack; see ShadowGles20): what the stand-in driver
// was told, kept for a run to show. When the Java system property zongzi.gl.log is "true", each call
// is also printed to standard output.
package standin.gl;

import android.opengl.EGLSurface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class GlRecord {
    private GlRecord() {
    }

    /** Shader sources in the order they were compiled. */
    public static final List<String> shaderSources = Collections.synchronizedList(new ArrayList<>());
    /** The last value set for each uniform, by name (the program's name for its location). */
    public static final Map<String, String> uniforms = Collections.synchronizedMap(new LinkedHashMap<>());
    /** One line per draw call. */
    public static final List<String> draws = Collections.synchronizedList(new ArrayList<>());

    /**
     * Told of each eglSwapBuffers: the window the EGL surface was made over and the presentation time
     * last set on it, in ns (the phone codecs' stand-in takes the frames of an encoder's input surface).
     */
    public static volatile BiConsumer<Object, Long> swapListener;
    static final Map<EGLSurface, Object> windows = Collections.synchronizedMap(new HashMap<>());
    static final Map<EGLSurface, Long> presentationTimes = Collections.synchronizedMap(new HashMap<>());

    public static void clear() {
        shaderSources.clear();
        uniforms.clear();
        draws.clear();
    }

    static void log(String line) {
        if ("true".equals(System.getProperty("zongzi.gl.log"))) {
            System.out.println("[gl] " + line);
        }
    }
}
