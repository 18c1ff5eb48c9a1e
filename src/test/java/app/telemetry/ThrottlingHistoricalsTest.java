/*
 * Exercises the throughput and byte historicals kept in two SharedPreferences files. It reads the
 * newest records for a radio technology and NR state, loads the per-day byte maps, and purges
 * entries older than the configured number of days. The test writes its JSON with the class's own
 * toRecordsJson and toBytesJson, so each read checks the round trip. Config's static limits
 * maxRecords, historicalDays and dltpStep shape what comes back.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.NrConnectionState;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThrottlingHistoricalsTest {

    @Test
    public void readsTheLastRecordsRoundedAndPurgesOldHistory() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Config.context = ctx;
        // maxRecords 2 keeps only the two newest of three records, historicalDays 2 is the purge
        // window, and dltpStep 100 is the rounding step for dltp.
        Config.getInstance().maxRecords = 2;
        Config.getInstance().historicalDays = 2;
        Config.getInstance().dltpStep = 100;
        long day = 86400L;
        // Record times are in seconds from the start of today, while the byte map below is keyed
        // in milliseconds, hence the factor of 1000.
        long today = NetworkUtils.truncateToDay(System.currentTimeMillis()) / 1000L;
        // the records a throughput test would store: LTE while NR is connected goes under 199
        List<HistoricalRecord> stored = Arrays.asList(new HistoricalRecord(today - 10 * day, 900, 5, 1, 0),
                new HistoricalRecord(today - day, 1234, 10, 2, 0), new HistoricalRecord(today, 1250, 20, 3, 0));
        // commit writes synchronously, so the reads below see this data.
        ctx.getSharedPreferences("com.Tutela.NAT.TPHistoricals", 0).edit()
                .putString("199", ThrottlingHistoricals.toRecordsJson(stored).toString()).commit();
        Map<Long, Long> bytes = new HashMap<>();
        bytes.put((today - 10 * day) * 1000L, 7L);
        bytes.put(today * 1000L, 9L);
        ctx.getSharedPreferences("com.Tutela.NAT.BytesHistoricals", 0).edit()
                .putString(String.valueOf(RadioTechnology.LTE.getCode()), ThrottlingHistoricals.toBytesJson(bytes).toString())
                .putString("-1", "not json").commit();

        List<HistoricalRecord> lte = ThrottlingHistoricals.getHistoricalRecords(RadioTechnology.LTE.getCode(), NrConnectionState.CONNECTED.getCode());
        // Only the two newest records come back, with dltp rounded to steps of 100: 1234 becomes
        // 1200 and 1250 becomes 1300, so halves round up.
        assertEquals(2, lte.size());
        assertEquals(1200.0, lte.get(0).dltp, 0);
        assertEquals(1300.0, lte.get(1).dltp, 0);
        // An NR state with nothing stored under its key gives null rather than an empty list.
        assertNull(ThrottlingHistoricals.getHistoricalRecords(RadioTechnology.LTE.getCode(), NrConnectionState.UNKNOWN.getCode()));
        // The byte map comes back equal to what was written, old day included, because nothing has
        // been purged yet.
        assertEquals(bytes, ThrottlingHistoricals.loadTransceivedBytes(RadioTechnology.LTE.getCode()));
        // an unreadable entry gives no map
        assertNull(ThrottlingHistoricals.loadTransceivedBytes(-1));

        // The "-1" entry is removed first, so only JSON entries remain for the purge to read.
        ctx.getSharedPreferences("com.Tutela.NAT.BytesHistoricals", 0).edit().remove("-1").commit();
        // With a two-day window, the entry ten days back is dropped and only today's byte count
        // survives.
        ThrottlingHistoricals.purgeOldHistoricals();
        assertEquals(Collections.singletonMap(today * 1000L, 9L), ThrottlingHistoricals.loadTransceivedBytes(RadioTechnology.LTE.getCode()));
        // loadTpHistoricals reads the raw record list for key 199; two of the three stored records
        // remain after the purge.
        assertEquals(2, ThrottlingHistoricals.loadTpHistoricals(ctx, 199).size());
    }
}
