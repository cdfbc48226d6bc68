// Phone codecs stand-in (see PhoneCodecs.kt): Robolectric's ShadowMediaCodec, whose codecs run on the buffers queued
// to them, given an encoder's input surface as a phone's codec has one: createInputSurface gives a Surface, each frame
// the GL stand-in swaps onto it (with its presentation time) is queued to the encoder as an input buffer, and
// signalEndOfInputStream ends the input with an empty end-of-stream buffer; frames drawn after it are dropped.
package standin;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowPhoneCodec extends ShadowMediaCodec {
    private static final Map<Object, MediaCodec> inputSurfaces = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private MediaCodec codec;
    private boolean inputEnded;
    private long lastTimeUs;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        inputSurfaces.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueFrame(new byte[0], lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        inputEnded = true;
    }

    /** A frame was drawn onto window at timeNs: queued to the encoder whose input surface it is. */
    static void frameDrawn(Object window, long timeNs, byte[] frame) {
        MediaCodec encoder = window == null ? null : inputSurfaces.get(window);
        if (encoder != null) {
            ShadowPhoneCodec shadow = Shadow.extract(encoder);
            shadow.queueFrame(frame, timeNs / 1000, 0);
        }
    }

    private void queueFrame(byte[] frame, long timeUs, int flags) {
        if (inputEnded) {
            return;
        }
        int index = codec.dequeueInputBuffer(0);
        if (index < 0) {
            return;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        input.put(frame);
        codec.queueInputBuffer(index, 0, frame.length, timeUs, flags);
        lastTimeUs = timeUs;
    }
}
