/*
 * Checks how Wi-Fi visibility rows and scan entries are built, and how readBytes limits what it
 * takes from a stream.
 */
package app.telemetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildFilesTest {

    @Test
    public void wifiVisibilityRowsAndScanEntries() {
        // Twelve arguments give twelve entries; RSSI comes from the fourth argument and TWV5 from
        // the last.
        ContentValues row = WifiVisibilityTable.buildValues(5L, "b", "s", -60, 2412, "loc", "WPA", 1, 2, 3, 4, "x");
        assertEquals(12, row.size());
        assertEquals(Integer.valueOf(-60), row.getAsInteger("RSSI"));
        assertEquals("x", row.getAsString("TWV5"));
        assertEquals("[-60,2412,home]", new WifiVisibilityTable.ScanEntry(-60, 2412, "home").toString());
        // A value containing a comma, the entry's own separator, is written as -32768, just like a
        // null.
        assertEquals("[-70,5180,-32768]", new WifiVisibilityTable.ScanEntry(-70, 5180, "a,b").toString());
        assertEquals("[-70,5180,-32768]", new WifiVisibilityTable.ScanEntry(-70, 5180, null).toString());
    }

    @Test
    public void readBytesHonoursTheLimit() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        // A limit of -1 reads the whole stream, a positive limit stops after that many bytes, and
        // 0 gives an empty array.
        assertArrayEquals(data, StreamUtils.readBytes(new ByteArrayInputStream(data), -1));
        assertArrayEquals(new byte[] {1, 2, 3}, StreamUtils.readBytes(new ByteArrayInputStream(data), 3));
        assertEquals(0, StreamUtils.readBytes(new ByteArrayInputStream(data), 0).length);
    }
}
