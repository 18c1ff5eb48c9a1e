/*
 * Checks the bracketed text that ExportMetrics and ExportStats build, with their fields in fixed
 * order.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExportRecordsTest {

    @Test
    public void payloadAndStatsAreFormattedInTheirFieldOrder() {
        ExportMetrics metrics = new ExportMetrics(7, 1, 20, "sdk", 0);
        // Before formatPayload, the first field is -32768 and the three lists are empty; a null
        // list passed later also prints as [].
        assertEquals("[-32768,[],[],[]]", metrics.payload);
        metrics.formatPayload(12, new long[]{30, 40}, null, new int[]{200});
        assertEquals("[12,[30,40],[],[200]]", metrics.payload);

        // These fields are static, so the values stay set for the rest of the process; the ratio
        // prints with six decimals and unset fields print as -16384.
        ExportStats.successCount = 2;
        ExportStats.ratio = 0.5f;
        assertEquals("[2,-16384,-16384,0.500000,-16384,-16384,0,-16384,-16384,-16384,-16384,-16384,-16384,-16384,-16384]",
                new ExportStats().toString());
    }
}
