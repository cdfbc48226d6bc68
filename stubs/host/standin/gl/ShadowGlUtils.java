// GL stand-in: a Robolectric shadow of android.opengl.GLUtils's bitmap uploads (see ShadowGles20);
// it takes the bitmap as a working driver would, stores no pixels and, with -Dzongzi.gl.log=true,
// prints the upload.
package standin.gl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLUtils.class)
public class ShadowGlUtils {
    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        GlRecord.log("texImage2D(bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    @Implementation
    protected static void texSubImage2D(int target, int level, int xoffset, int yoffset, Bitmap bitmap) {
        GlRecord.log("texSubImage2D(bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
