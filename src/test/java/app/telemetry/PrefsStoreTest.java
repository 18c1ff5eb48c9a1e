/*
 * Checks PrefsStore's read and write helpers against a Robolectric application, then checks
 * AppVersionInfo's version string, built from the package's version name and version code.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    @Test
    public void readsDefaultsListsAndTheAppVersion() {
        Context app = RuntimeEnvironment.getApplication();
        // With nothing stored, the error count for a period reads back as 3.
        assertEquals(3, PrefsStore.getErrorCountInPeriod(app));
        PrefsStore.setStringPref(app, "d", "[[1,2]]");
        // The stored text "[[1,2]]" is parsed into a list of double arrays, so entry 0 at index 1
        // is 2.0.
        assertEquals(2.0, PrefsStore.getDoubleArrayListPrefOrDefault(app, "d", null).get(0)[1], 0);
        // A null context makes the setter return false rather than throw.
        assertFalse(PrefsStore.setIntPref(null, "n", 1));

        // The shadow package manager's own PackageInfo is edited, so getAppVersion reads the
        // values set here.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.2";
        info.setLongVersionCode(34);
        // The name and code are joined as name(code): "1.2" and 34 give "1.2(34)".
        assertEquals("1.2(34)", AppVersionInfo.getAppVersion(app));
    }
}
