package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import com.tutelatechnologies.sdk.framework.Config;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    @Test
    public void keepsTypedValuesAndStateInTheSdkFiles() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(3, PrefsStore.getErrorCountInPeriod(app));
        assertEquals(7, PrefsStore.getIntPrefOrDefault(app, "n", 7));
        assertTrue(PrefsStore.setIntPref(app, "tut_Error_Count_In_Period", 1));
        assertEquals(1, PrefsStore.getErrorCountInPeriod(app));
        PrefsStore.setLongPref(app, "Last_Export_Time", 42L);
        assertEquals(42L, PrefsStore.getLastExportTime(app));
        PrefsStore.setBooleanPref(app, "LAST_EXPORT_FAILED", true);
        assertTrue(PrefsStore.isLastExportFailed(app));
        PrefsStore.setPendingExport(app, true);
        assertTrue(PrefsStore.getBooleanPref(app, "Pending_Export"));
        PrefsStore.setArchivingInProgress(app, true);
        assertTrue(Config.archivingInProgress && PrefsStore.getBooleanPref(app, "ARCHIVING_IN_PROGRESS"));
        PrefsStore.setArchivingInProgress(app, false);
        PrefsStore.setStringListPref(app, "l", new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals(Arrays.asList("a", "b"), PrefsStore.getStringListPrefOrDefault(app, "l", new ArrayList<String>()));
        PrefsStore.setStringPref(app, "d", "[[1,2]]");
        assertEquals(2.0, PrefsStore.getDoubleArrayListPrefOrDefault(app, "d", null).get(0)[1], 0);
        assertFalse(PrefsStore.setIntPref(null, "n", 1));

        assertTrue(QoSPreferences.putLongPref(app, "q", 5L));
        assertEquals(5L, QoSPreferences.getLongPref(app, "q", 0L));
        assertEquals(5L, app.getSharedPreferences("com.Tutela.NAT.SDK:QoSTests", 0).getLong("q", 0L));

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.2";
        info.setLongVersionCode(34);
        assertEquals("1.2(34)", AppVersionInfo.getAppVersion(app));
    }
}
