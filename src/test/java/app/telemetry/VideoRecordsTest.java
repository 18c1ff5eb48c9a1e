package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordsTest {

    @Test
    public void hlsSourceForBothForms() {
        for (boolean useMediaItem : new boolean[] {true, false}) {
            Uri uri = Uri.parse("https://localhost/hls/" + useMediaItem + ".m3u8");
            MediaSource source = HlsSourceFactory.createSource(RuntimeEnvironment.getApplication(), uri, useMediaItem);
            assertTrue(source instanceof HlsMediaSource);
            assertEquals(uri, source.getMediaItem().localConfiguration.uri);
        }
    }

    @Test
    public void trackFormatSpanAndMatch() {
        Format hd = new Format.Builder().setCodecs("avc1.64001f").setPeakBitrate(2500000).setFrameRate(29.97f).setWidth(1280).setHeight(720).build();
        TrackFormatInfo info = new TrackFormatInfo(100L, hd, 5000L, 2000L);
        assertEquals(3000L, info.durationMs);
        assertTrue(info.matches(2500000, 29, 1280, 720, "avc1.64001f"));
        assertFalse(info.matches(2500000, 29, 1280, 1080, "avc1.64001f"));
        TrackFormatInfo noCodecs = new TrackFormatInfo(0L, new Format.Builder().setHeight(480).build(), 10L, 10L);
        assertTrue(noCodecs.matches(Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE, 480, null));
    }
}
