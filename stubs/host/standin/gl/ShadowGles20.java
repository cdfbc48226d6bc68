// GL stand-in: a Robolectric shadow of android.opengl.GLES20 for the calls the filter engine makes.
// It replaces the GPU driver, which these machines lack: it answers as a working driver would (new
// ids, compile and link status ok, attribute and uniform locations, no error) and draws no pixels.
// With -Dzongzi.gl.log=true it prints the calls (shader sources compiled, uniforms set with their
// values, draws); GlRecord keeps them.
package standin.gl;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Answers GLES20 calls without a GPU: textures, framebuffers, shaders, programs and locations all
 * take ids from one counter, status queries report success and nothing is drawn; locations are
 * kept per program by name, so uniform values and draws are recorded by name in GlRecord. reset
 * clears the maps and current program between tests, but not the counter.
 */
@Implements(GLES20.class)
public class ShadowGles20 {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    /** program -> (name -> location), and location -> name, for uniforms and attributes. */
    private static final Map<Integer, Map<String, Integer>> locations = new HashMap<>();
    private static final Map<Integer, String> locationNames = new HashMap<>();
    private static final Map<Integer, Integer> shaderTypes = new HashMap<>();
    private static int currentProgram = 0;

    @Resetter
    public static synchronized void reset() {
        locations.clear();
        locationNames.clear();
        shaderTypes.clear();
        currentProgram = 0;
    }

    private static void gen(String what, int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            ids[offset + i] = nextId.getAndIncrement();
        }
        GlRecord.log(what + " -> " + Arrays.toString(Arrays.copyOfRange(ids, offset, offset + n)));
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        gen("glGenTextures", n, textures, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        gen("glGenFramebuffers", n, framebuffers, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        int id = nextId.getAndIncrement();
        synchronized (ShadowGles20.class) {
            shaderTypes.put(id, type);
        }
        GlRecord.log("glCreateShader(" + (type == GLES20.GL_VERTEX_SHADER ? "VERTEX" : "FRAGMENT") + ") -> " + id);
        return id;
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        GlRecord.shaderSources.add(source);
        GlRecord.log("glShaderSource(" + shader + "):\n" + source);
    }

    @Implementation
    protected static void glCompileShader(int shader) {
        GlRecord.log("glCompileShader(" + shader + ")");
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Any pname is answered with GL_TRUE, whereas GLES20 gives the asked parameter's value,
        // such as the log length for GL_INFO_LOG_LENGTH.
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "";
    }

    @Implementation
    protected static void glDeleteShader(int shader) {
        GlRecord.log("glDeleteShader(" + shader + ")");
    }

    @Implementation
    protected static int glCreateProgram() {
        int id = nextId.getAndIncrement();
        GlRecord.log("glCreateProgram() -> " + id);
        return id;
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        GlRecord.log("glAttachShader(" + program + ", " + shader + ")");
    }

    @Implementation
    protected static void glLinkProgram(int program) {
        GlRecord.log("glLinkProgram(" + program + ")");
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        // As with shaders, any pname gives GL_TRUE here, unlike GLES20.
        params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "";
    }

    @Implementation
    protected static void glUseProgram(int program) {
        synchronized (ShadowGles20.class) {
            currentProgram = program;
        }
        GlRecord.log("glUseProgram(" + program + ")");
    }

    @Implementation
    protected static void glDeleteProgram(int program) {
        GlRecord.log("glDeleteProgram(" + program + ")");
    }

    private static synchronized int location(int program, String name) {
        Map<String, Integer> names = locations.computeIfAbsent(program, p -> new HashMap<>());
        Integer location = names.get(name);
        // Any name gets a new location, never -1, whereas GLES20 gives -1 for a name the linked
        // program does not use.
        if (location == null) {
            location = nextId.getAndIncrement();
            names.put(name, location);
            locationNames.put(location, name);
        }
        return location;
    }

    private static synchronized String nameOf(int location) {
        String name = locationNames.get(location);
        return name != null ? name : "#" + location;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        int location = location(program, name);
        GlRecord.log("glGetUniformLocation(" + program + ", " + name + ") -> " + location);
        return location;
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        int location = location(program, name);
        GlRecord.log("glGetAttribLocation(" + program + ", " + name + ") -> " + location);
        return location;
    }

    private static void uniform(int location, String value) {
        String name = nameOf(location);
        GlRecord.uniforms.put(name, value);
        GlRecord.log("glUniform " + name + " = " + value);
    }

    private static String values(float[] value, int offset, int count) {
        return Arrays.toString(Arrays.copyOfRange(value, offset, offset + count));
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        uniform(location, String.valueOf(x));
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        uniform(location, String.valueOf(x));
    }

    @Implementation
    protected static void glUniform1fv(int location, int count, float[] v, int offset) {
        uniform(location, values(v, offset, count));
    }

    @Implementation
    protected static void glUniform2fv(int location, int count, float[] v, int offset) {
        uniform(location, values(v, offset, 2 * count));
    }

    @Implementation
    protected static void glUniform3fv(int location, int count, float[] v, int offset) {
        uniform(location, values(v, offset, 3 * count));
    }

    @Implementation
    protected static void glUniform4fv(int location, int count, float[] v, int offset) {
        uniform(location, values(v, offset, 4 * count));
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        uniform(location, values(value, offset, 16 * count));
    }

    @Implementation
    protected static void glEnableVertexAttribArray(int index) {
        GlRecord.log("glEnableVertexAttribArray(" + nameOf(index) + ")");
    }

    @Implementation
    protected static void glDisableVertexAttribArray(int index) {
        GlRecord.log("glDisableVertexAttribArray(" + nameOf(index) + ")");
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
        GlRecord.log("glVertexAttribPointer(" + nameOf(indx) + ", size " + size + ")");
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        int program;
        synchronized (ShadowGles20.class) {
            program = currentProgram;
        }
        String line = "glDrawArrays(mode " + mode + ", first " + first + ", count " + count + ") with program " + program;
        GlRecord.draws.add(line);
        GlRecord.log(line);
    }

    @Implementation
    protected static void glActiveTexture(int texture) {
        GlRecord.log("glActiveTexture(unit " + (texture - GLES20.GL_TEXTURE0) + ")");
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        GlRecord.log("glBindTexture(0x" + Integer.toHexString(target) + ", " + texture + ")");
    }

    @Implementation
    protected static void glTexParameteri(int target, int pname, int param) {
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
        GlRecord.log("glTexImage2D(" + width + "x" + height + ")");
    }

    @Implementation
    protected static void glGenerateMipmap(int target) {
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        GlRecord.log("glDeleteTextures(" + Arrays.toString(Arrays.copyOfRange(textures, offset, offset + n)) + ")");
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        GlRecord.log("glBindFramebuffer(" + framebuffer + ")");
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        GlRecord.log("glFramebufferTexture2D(texture " + texture + ")");
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        // Always complete here, whatever is attached, unlike GLES20.
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
        GlRecord.log("glDeleteFramebuffers(" + Arrays.toString(Arrays.copyOfRange(framebuffers, offset, offset + n)) + ")");
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        GlRecord.log("glViewport(" + x + ", " + y + ", " + width + ", " + height + ")");
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        GlRecord.log("glClearColor(" + red + ", " + green + ", " + blue + ", " + alpha + ")");
    }

    @Implementation
    protected static void glClear(int mask) {
        GlRecord.log("glClear(0x" + Integer.toHexString(mask) + ")");
    }

    @Implementation
    protected static void glDisable(int cap) {
        GlRecord.log("glDisable(0x" + Integer.toHexString(cap) + ")");
    }

    @Implementation
    protected static int glGetError() {
        // Always no error here, whereas GLES20 reports the errors of earlier calls.
        return GLES20.GL_NO_ERROR;
    }

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        // Writes nothing into pixels, whereas GLES20 fills it with the framebuffer's contents.
        GlRecord.log("glReadPixels(" + width + "x" + height + ")");
    }
}
