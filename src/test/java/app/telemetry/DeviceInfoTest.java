/*
 * Drives DeviceInfo's id logic and its device readings under Robolectric, setting build fields,
 * preferences and locales before each call. The id test follows one id through its whole life: the
 * emulator and reset-off answers, first creation, reuse, replacement once its stored creation date
 * is older than the remote interval, and removal. Both tests write process-wide statics (Config,
 * RemoteConfig.instance, DeviceInfo.rootState, the default Locale), and they put back the remote
 * config and the locale that later tests read.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import com.tutelatechnologies.sdk.framework.BucketStatus;
import com.tutelatechnologies.sdk.framework.Config;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdIsKeptAndRotatedAfterTheInterval() {
        ShadowBuild.setModel("sdk_gphone64_x86_64");
        // The emulator model string alone decides this answer; the reset flag is only set after
        // it.
        assertEquals("ANDROID_EMULATOR", DeviceInfo.getDeviceId(ctx));
        ShadowBuild.setModel("Pixel 8");
        Config.getInstance().resetDeviceId = false;
        assertEquals("_NOT_APPLICABLE_", DeviceInfo.getDeviceId(ctx));

        Config.getInstance().resetDeviceId = true;
        // the reset-off marker is no stored id: a new one is made and then kept
        String id = DeviceInfo.getDeviceId(ctx);
        // A new id is 16 uppercase hex digits, and the next call returns the same one, so it was
        // stored and not made again.
        assertTrue(id, id.matches("[0-9A-F]{16}"));
        assertEquals(id, DeviceInfo.getDeviceId(ctx));

        // with a 60-minute interval an id two hours old is replaced
        new PreferenceStore(ctx).putString("tut", "{\"tutDeviceIdResetInterval\":60}");
        // Clearing the cached instance makes the next read parse the preference just written, so
        // the 60-minute interval takes effect.
        RemoteConfig.instance = null;
        // The id was created moments ago, well inside 60 minutes, so it is kept.
        assertEquals(id, DeviceInfo.getDeviceId(ctx));
        // Moving the creation date back 7,200,000 ms (120 minutes) puts it past the 60-minute
        // interval, so the next call makes a new id and stores it.
        SdkPrefs.putString(ctx, null, "DeviceCreationDate", String.valueOf(System.currentTimeMillis() - 7200000L));
        String rotated = DeviceInfo.getDeviceId(ctx);
        assertNotEquals(id, rotated);
        assertEquals(rotated, SdkPrefs.getDeviceId(ctx));

        DeviceInfo.removeId(ctx, "DeviceId");
        assertEquals(null, SdkPrefs.getDeviceId(ctx));
        // Dropping the cached remote config again keeps the 60-minute interval out of later tests.
        RemoteConfig.instance = null;
    }

    @Test
    public void rootStateAndDescriptors() {
        // Writing -16384 into the cache field makes the next call check again; release keys with
        // no such package installed give 1.
        DeviceInfo.rootState = -16384;
        ShadowBuild.setTags("release-keys");
        assertEquals(1, DeviceInfo.getRootState(ctx));
        PackageInfo su = new PackageInfo();
        su.packageName = "eu.chainfire.supersu";
        Shadows.shadowOf(ctx.getPackageManager()).installPackage(su);
        DeviceInfo.rootState = -16384;
        // With a package of that name installed, the fresh check gives 0.
        assertEquals(0, DeviceInfo.getRootState(ctx));
        DeviceInfo.rootState = -16384;
        ShadowBuild.setTags("test-keys");
        // Test keys in the build tags give 2.
        assertEquals(2, DeviceInfo.getRootState(ctx));
        // cached: a later change is not seen until the field is cleared
        ShadowBuild.setTags("release-keys");
        assertEquals(2, DeviceInfo.getRootState(ctx));

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("iw", "IL"));
        assertEquals("he", DeviceInfo.getLanguage());
        assertEquals("IL", DeviceInfo.getCountry());
        Locale.setDefault(new Locale("fil", "419"));
        // A three-letter language and a numeric region both come back as -32768.
        assertEquals("-32768", DeviceInfo.getLanguage());
        assertEquals("-32768", DeviceInfo.getCountry());
        Locale.setDefault(locale);
        // Reading the SERIAL detail here gives -32768.
        assertEquals("-32768", DeviceInfo.getDeviceDetail("SERIAL"));
        Shadows.shadowOf(ctx.getSystemService(UsageStatsManager.class)).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE);
        assertEquals(BucketStatus.RARE.value(), DeviceInfo.getAppStandbyBucket(ctx));
    }
}
