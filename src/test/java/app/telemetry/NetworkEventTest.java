/*
 * Checks NetworkEvent's type predicates, how its constructor handles empty strings, and its hash
 * formula, building events with fixed numbers through event().
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;

public class NetworkEventTest {

    static NetworkEvent event(int type, String url, String userAgent) {
        return new NetworkEvent(type, url, 3, 1000L, 7, "n", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), userAgent, "", 30, new ArrayList<>(), 1, "", null);
    }

    @Test
    public void classifiesTestTypes() {
        // Type 4 counts as an HLS playlist only for an https .m3u8 URL; type 8 counts whatever its
        // URL.
        assertTrue(event(4, "https://host/a/list.m3u8", "").isHlsPlaylist());
        assertFalse(event(4, "http://host/a/list.m3u8", "").isHlsPlaylist());
        assertTrue(event(8, "x", "").isHlsPlaylist());
        assertTrue(event(8, "x", "").isLoadable());
        assertFalse(event(2, "x", "").isLoadable());
        assertTrue(event(11, "x", "").isStreamType());
        assertTrue(NetworkEvent.isSpecialType(12));
        assertFalse(NetworkEvent.isSpecialType(11));
    }

    @Test
    public void emptyUserAgentAndPatternStayNullAndHashFollowsTheFields() {
        NetworkEvent e = event(4, "https://h/v", "");
        // An empty user agent and an empty pattern are kept as null; a non-empty agent is kept as
        // given.
        assertNull(e.userAgent);
        assertNull(e.videoTestPattern);
        assertEquals("ua", event(4, "https://h/v", "ua").userAgent);
        int expected = 1000 + 3 + e.toString().getBytes().length * 13711 + "https://h/v".length() + 30;
        assertEquals(expected, e.computeHash());
    }
}
