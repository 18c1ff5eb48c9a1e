/*
 * Resolves media links for a page on config.example with each resolver type, against the
 * BackendServer, which is started once for the class and stopped after it. Each case builds a
 * NetworkEvent through test(), changing only the event type, page URL, name and pattern. The
 * second argument of StreamingSiteUrlResolver is the mode used to find the link.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendServer;
import com.tutelatechnologies.sdk.framework.ResolverStatus;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

// The JDK's own TLS on both ends: the stand-in's server engine does not start under Conscrypt.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class MediaUrlResolverTest {
    static final String PAGE = "https://config.example/video/clip";
    static final String BASE = "https://config.example/resolver/";

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    /**
     * The name and pattern steer the lookup, and the template id=\date\-\rand\ is filled in when a
     * link is built, as the itag case shows.
     */
    static NetworkEvent test(int type, String url, String name, String pattern) {
        return new NetworkEvent(type, url, 1, 0L, 0, name, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), "test-agent", pattern, 30, new ArrayList<>(), 1, "id=\\date\\-\\rand\\", null);
    }

    @Test
    public void resolvesFromThePageOrTheRemoteResolver() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Name 18 becomes the itag, and the template expands to id=, 8 digits, a dash and 1 to 3
        // digits, which the regex checks.
        String itag = new StreamingSiteUrlResolver(test(1, PAGE, "18", ""), 0).resolve(ctx, BASE, "dk");
        assertTrue(itag, itag.matches("https://config.example/media/clip\\.mp4\\?itag=18&c=id=\\d{8}-\\d{1,3}"));
        assertEquals("https://config.example/media/clip/index.m3u8", new StreamingSiteUrlResolver(test(4, PAGE, "0", ""), 0).resolve(ctx, BASE, "dk"));
        // In mode 2, name 1 yields the _hd link.
        assertEquals("https://config.example/media/clip_hd.mp4", new StreamingSiteUrlResolver(test(2, PAGE, "1", ""), 2).resolve(ctx, BASE, "dk"));
        assertEquals("https://config.example/media/clip.mp4", new VideoUrlResolver(test(3, PAGE, "clip", "")).resolve(ctx, BASE, "dk"));
        // The DASH resolver returns the manifest text itself, not a link.
        assertEquals("<?xml version=\"1.0\"?><MPD id=\"clip\"></MPD>", new DashManifestResolver(test(6, PAGE, "", "")).resolve(ctx, BASE, "dk"));
        // mode 1 with a pattern that has no group: the remote resolver finds the link in the uploaded page
        assertEquals("https://config.example/media/clip_sd.mp4", new StreamingSiteUrlResolver(test(2, PAGE, "_sd", "sd_src"), 1).resolve(ctx, BASE, "dk"));
        // a plain-http link is never read, and the resolver finds nothing in an empty page
        StreamingSiteUrlResolver http = new StreamingSiteUrlResolver(test(2, "http://config.example/video/clip", "_sd", ""), 2);
        assertNull(http.resolve(ctx, BASE, "dk"));
        // status records why resolve returned null.
        assertEquals(ResolverStatus.UNABLE_TO_EXTRACT_URL, http.status);
    }
}
