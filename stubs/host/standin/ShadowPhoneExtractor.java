// Phone codecs stand-in (see PhoneCodecs.kt): Robolectric's ShadowMediaExtractor, which reads one selected track
// as one run of bytes, given what a phone's MediaExtractor does with a video file: several tracks selected at once,
// their samples in time order, each with its time and flags, and seekTo. Sources fed through ShadowMediaExtractor
// alone are read as it reads them.
package standin;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaExtractor.class)
public class ShadowPhoneExtractor extends ShadowMediaExtractor {
    /** One sample of a track: its time in µs, its MediaExtractor.SAMPLE_FLAG_* flags and its bytes. */
    public static final class Sample {
        final long timeUs;
        final int flags;
        final byte[] data;

        public Sample(long timeUs, int flags, byte[] data) {
            this.timeUs = timeUs;
            this.flags = flags;
            this.data = data;
        }
    }

    // By the format object ShadowMediaExtractor gives back for the track.
    private static final Map<MediaFormat, List<Sample>> samplesByFormat = Collections.synchronizedMap(new WeakHashMap<>());

    private List<List<Sample>> samples;
    private int[] positions;
    private final TreeSet<Integer> selected = new TreeSet<>();

    /** Adds a track to the source, as ShadowMediaExtractor.addTrack does, with its samples. */
    public static void addTrack(DataSource source, MediaFormat format, List<Sample> trackSamples) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Sample sample : trackSamples) {
            bytes.write(sample.data, 0, sample.data.length);
        }
        ShadowMediaExtractor.addTrack(source, format, bytes.toByteArray());
        samplesByFormat.put(format, trackSamples);
    }

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        samples = new ArrayList<>();
        for (int i = 0; i < getTrackCount(); i++) {
            samples.add(samplesByFormat.get(getTrackFormat(i)));
        }
        if (samples.isEmpty() || samples.contains(null)) {
            samples = null;
        }
        positions = samples == null ? null : new int[samples.size()];
    }

    @Implementation
    @Override
    protected void selectTrack(int index) {
        if (samples == null) {
            super.selectTrack(index);
            return;
        }
        getTrackFormat(index);
        selected.add(index);
    }

    @Implementation
    @Override
    protected void unselectTrack(int index) {
        if (samples == null) {
            super.unselectTrack(index);
            return;
        }
        selected.remove(index);
    }

    /** The selected track whose next sample comes first, or -1 when they are all read. */
    @Implementation
    @Override
    protected int getSampleTrackIndex() {
        if (samples == null) {
            return super.getSampleTrackIndex();
        }
        int track = -1;
        for (int index : selected) {
            Sample sample = current(index);
            if (sample != null && (track == -1 || sample.timeUs < current(track).timeUs)) {
                track = index;
            }
        }
        return track;
    }

    @Implementation
    protected long getSampleTime() {
        Sample sample = current();
        return sample == null ? -1 : sample.timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        Sample sample = current();
        return sample == null ? -1 : sample.flags;
    }

    @Implementation
    protected long getSampleSize() {
        Sample sample = current();
        return sample == null ? -1 : sample.data.length;
    }

    /** Puts the sample at offset; the buffer's position and limit then frame it, as from API 21. */
    @Implementation
    @Override
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        if (samples == null) {
            return super.readSampleData(byteBuf, offset);
        }
        Sample sample = current();
        if (sample == null) {
            return -1;
        }
        byteBuf.clear();
        byteBuf.position(offset);
        byteBuf.put(sample.data);
        byteBuf.limit(offset + sample.data.length);
        byteBuf.position(offset);
        return sample.data.length;
    }

    @Implementation
    @Override
    protected boolean advance() {
        if (samples == null) {
            return super.advance();
        }
        int track = getSampleTrackIndex();
        if (track == -1) {
            return false;
        }
        positions[track]++;
        return getSampleTrackIndex() != -1;
    }

    /** Every selected track goes to its sync sample at or before timeUs (the next one for SEEK_TO_NEXT_SYNC). */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (samples == null) {
            return;
        }
        for (int index : selected) {
            List<Sample> track = samples.get(index);
            int position = mode == MediaExtractor.SEEK_TO_NEXT_SYNC ? track.size() : 0;
            for (int i = 0; i < track.size(); i++) {
                boolean sync = (track.get(i).flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                if (sync && mode == MediaExtractor.SEEK_TO_NEXT_SYNC && track.get(i).timeUs >= timeUs) {
                    position = i;
                    break;
                }
                if (sync && mode != MediaExtractor.SEEK_TO_NEXT_SYNC && track.get(i).timeUs <= timeUs) {
                    position = i;
                }
            }
            positions[index] = position;
        }
    }

    private Sample current() {
        if (samples == null) {
            return null;
        }
        int track = getSampleTrackIndex();
        return track == -1 ? null : current(track);
    }

    private Sample current(int track) {
        List<Sample> trackSamples = samples.get(track);
        return positions[track] < trackSamples.size() ? trackSamples.get(positions[track]) : null;
    }
}
