/*
 * Checks the JSON form of an app-exit record built from a Robolectric ApplicationExitInfo. Codes
 * become their constant names, an unknown reason stays numeric, and the trace stream is copied
 * line by line.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ApplicationExitInfo;
import java.io.ByteArrayInputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AppExitRecordTest {

    @Test
    public void jsonNamesTheCodesAndKeepsTheTraceLines() throws Exception {
        ApplicationExitInfo anr = ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR).setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setProcessName("app").setPackageUid(10042).setTimestamp(1700000000000L).setPss(0)
                .setTraceInputStream(new ByteArrayInputStream("\"main\" tid=1\n  at a.B.c(B.java:7)".getBytes()))
                .build();
        // The record is turned into text and parsed back, so the assertions see exactly what its
        // string form holds.
        JSONObject json = new JSONObject(new AppExitRecord(anr).toString());
        assertEquals("REASON_ANR", json.getString("reason"));
        assertEquals("IMPORTANCE_FOREGROUND", json.getString("importance"));
        assertEquals(10042, json.getInt("packageUid"));
        // The input's last line has no newline but the output ends with one, so every copied line
        // is followed by a newline.
        assertEquals("\"main\" tid=1\n  at a.B.c(B.java:7)\n", json.getString("trace"));
        // a zero PSS keeps its marker
        assertEquals(-16384L, json.getLong("pss"));

        ApplicationExitInfo other = ApplicationExitInfoBuilder.newBuilder()
                .setReason(99).setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED).setProcessName("app:svc")
                .setDescription("killed").setPss(2048).build();
        json = new JSONObject(new AppExitRecord(other).toString());
        // Reason 99 matches no named constant, so its number is written as text.
        assertEquals("99", json.getString("reason"));
        assertEquals("IMPORTANCE_CACHED", json.getString("importance"));
        assertEquals(2048L, json.getLong("pss"));
        // Without a trace stream, the trace field takes the same -16384 that the zero PSS gave
        // above.
        assertEquals("-16384", json.getString("trace"));
    }
}
