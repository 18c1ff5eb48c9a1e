/*
 * Covers small parts of the video and throughput test path: building an HLS media source, stopping
 * a video player, the timer task that starts due collections, and the string and ContentValues
 * forms of several result records. The event helper builds a NetworkEvent in which only the type,
 * URL, name and payload vary, so the summaries below show how the fixed fields come out.
 * Collection counters and intervals live in static fields of CollectionScheduler and Config, so
 * the scheduling test sets all of them first.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.tutelatechnologies.sdk.framework.CollectionScheduler;
import com.tutelatechnologies.sdk.framework.CollectionTrigger;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.VideoPlayer;
import com.tutelatechnologies.sdk.framework.VideoTest;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordsTest {

    /**
     * Every other field gets a fixed value: the list arguments are empty and the last argument is
     * null.
     */
    static NetworkEvent event(int type, String url, String name, String payload) {
        return new NetworkEvent(type, url, 3, 1000L, 7, name, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), "", "", 30, new ArrayList<>(), 1, payload, null);
    }

    @Test
    public void hlsSourceForBothForms() {
        // Building the source with and without a media item must both give an HlsMediaSource that
        // carries the same URI.
        for (boolean useMediaItem : new boolean[] {true, false}) {
            Uri uri = Uri.parse("https://localhost/hls/" + useMediaItem + ".m3u8");
            MediaSource source = HlsSourceFactory.createSource(RuntimeEnvironment.getApplication(), uri, useMediaItem);
            assertTrue(source instanceof HlsMediaSource);
            assertEquals(uri, source.getMediaItem().localConfiguration.uri);
        }
    }

    @Test
    public void stopVideoFlagsAPlayerThatCannotStop() {
        VideoTest test = new VideoTest();
        VideoPlayer playing = new VideoPlayer(RuntimeEnvironment.getApplication());
        playing.play(Uri.parse("https://localhost/hls/a.m3u8"));
        // Stopping a player that has played leaves ExoPlayer idle and sets no error flag on the
        // test.
        new VideoStopTask(test, playing).run();
        assertEquals(Player.STATE_IDLE, playing.player.getPlaybackState());
        assertFalse(test.errorOccurred.get());
        // never played: there is no player to stop
        new VideoStopTask(test, new VideoPlayer(RuntimeEnvironment.getApplication())).run();
        // The VideoTest's errorOccurred flag is how a failed stop is reported.
        assertTrue(test.errorOccurred.get());
    }

    @Test
    public void timerTicksStartTheDueCollections() {
        Config config = Config.getInstance();
        config.throughputIntervalMin = config.throughputIntervalMax = 3;
        config.serverResponseIntervalMin = config.serverResponseIntervalMax = 2;
        // Counters start at 0 and current intervals at 1, so collections are due from the first
        // tick; the Config values of 3 and 2 are what later intervals are drawn from.
        CollectionScheduler.throughputCounter = CollectionScheduler.serverResponseCounter = CollectionScheduler.videoCounter = 0;
        CollectionScheduler.throughputInterval = CollectionScheduler.serverResponseInterval = CollectionScheduler.videoInterval = 1;
        // started counts the starts of each collection kind; clearing it means the array after
        // three ticks reflects only this task.
        Arrays.fill(CollectionScheduler.started, 0);
        // Three of the four collections are enabled, and the 0 in the third slot of started
        // matches the disabled one.
        DataCollectionTask task = new DataCollectionTask(true, true, false, true);
        task.run();
        // Video is enabled and due on every tick, and its start is the last trigger recorded after
        // the first tick.
        assertEquals(CollectionTrigger.VideoStart, CollectionScheduler.lastTrigger);
        task.run();
        task.run();
        // throughput on tick 1, server response on ticks 2 and 3 (it waits while throughput runs), video on each
        assertEquals("[1, 1, 0, 3]", Arrays.toString(CollectionScheduler.started));
        // After throughput ran, its next interval was drawn from Config's min and max, both 3.
        assertEquals(3, CollectionScheduler.throughputInterval);
        // an interval of 0 from Config: the next tick fails inside and moves nothing
        config.throughputIntervalMin = config.throughputIntervalMax = 0;
        CollectionScheduler.throughputCounter = 0;
        task.run();
        task.run();
        assertEquals(1, CollectionScheduler.throughputCounter);
        assertEquals(2, CollectionScheduler.started[0]);
        // Config is shared across tests, so a nonzero range is left in place for the tests that
        // follow.
        config.throughputIntervalMin = 60;
        config.throughputIntervalMax = 120;
    }

    @Test
    public void testRecords() throws Exception {
        SpeedTestResult stream = new SpeedTestResult(event(4, "a.b", "n", null));
        // A streaming event (type 4) summarises to four bracketed fields: the URL and type from
        // the event, and -32768 and -16384 in the other two slots.
        assertEquals("[-32768,a.b,4,-16384]", stream.summary);
        assertEquals("[-16384,-16384]", stream.connectionDetail);
        SpeedTestResult file = new SpeedTestResult(event(2, "https://h/x", "big,file", "p"));
        // For type 2 the summary has thirteen fields with the payload last; the name "big,file",
        // which contains a comma, does not appear in it.
        assertEquals("[-32768.000000,-32768,-32768,-32768,-32768,-32768,-32768,-32768,https://h/x,2,-32768,-32768,p]", file.summary);
        file.t1 = 11;
        file.t3 = 33;
        // toContentValues maps the result to 28 TVA columns: the summary goes in TVA4, t3 in TVA22
        // and t1 in TVA23, and an unset number such as TVA21 reads back as -32768.
        ContentValues row = VTableValueMapper.toContentValues(file);
        assertEquals(28, row.size());
        assertEquals(file.summary, row.getAsString("TVA4"));
        assertEquals(Long.valueOf(33), row.getAsLong("TVA22"));
        assertEquals(Long.valueOf(11), row.getAsLong("TVA23"));
        assertEquals(Integer.valueOf(-32768), row.getAsInteger("TVA21"));

        Format hd = new Format.Builder().setCodecs("avc1.64001f").setPeakBitrate(2500000).setFrameRate(29.97f).setWidth(1280).setHeight(720).build();
        TrackFormatInfo track = new TrackFormatInfo(100L, hd, 5000L, 2000L);
        // The duration is the difference of the last two arguments: 5000 − 2000 = 3000 ms.
        assertEquals(3000L, track.durationMs);
        // matches compares bitrate, frame rate cut to whole frames (29.97 matches 29), width,
        // height and codecs; a different height fails.
        assertTrue(track.matches(2500000, 29, 1280, 720, "avc1.64001f"));
        assertFalse(track.matches(2500000, 29, 1280, 1080, "avc1.64001f"));

        VideoDelayRecord delays = new VideoDelayRecord(1L, 2L, "mp4a.40.2,avc1.64001f", 2500000, 1280, 720, 29);
        delays.videoDelays.addAll(Arrays.asList(1800L, 1200L));
        // The delays 1800 and 1200 ms print as 1.5, 1.2 and 1.8, their mean, minimum and maximum
        // in seconds; only the avc1 codec is kept from the list, and the bitrate 2500000 prints as
        // 2500.0.
        assertEquals("[-32768,-32768,-32768,-32768,-32768,1.5,1.2,1.8,-32768,avc1.64001f,-32768,2500.0,1280,720,29]", delays.toString());
        // With no video delays added, the three delay statistics print as -32768.0.
        assertTrue(new VideoDelayRecord(1L, 2L, "mp4a.40.2", 0, 0, 0, 0).toString().contains(",-32768,-32768.0,-32768.0,-32768.0,-32768,-32768,"));

        JSONArray list = new JSONArray("[{\"server\":\"qt1.example\",\"downloadThroughput\":\"d1\",\"uploadThroughput\":\"u1\",\"latitude\":1.5,\"longitude\":2.5},{\"server\":\"qt2.example\"},{\"latitude\":\"north\"}]");
        ArrayList<ServerListParser.QtServer> servers = ServerListParser.parseServers(list);
        // Of the three objects, only the two with a server field are returned; the third, which
        // has none and a non-numeric latitude, is not.
        assertEquals(2, servers.size());
        // A server's toString is JSON that carries the parsed throughput strings and coordinates
        // back out.
        JSONObject first = new JSONObject(servers.get(0).toString());
        assertEquals("d1", first.getString("downloadThroughput"));
        assertEquals(2.5, first.getDouble("longitude"), 0);
        // A latitude that is not given comes out as -32768.
        assertEquals(-32768, servers.get(1).latitude, 0);
    }
}
