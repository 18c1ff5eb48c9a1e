package app.telemetry;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkPrefsTest {

    @Test
    public void keepsSdkIdsInTheMultiSdkFileAndSortsThePriorityList() {
        Context app = RuntimeEnvironment.getApplication();
        String multi = app.getPackageName() + "MultiSDKPrefsFileName";
        assertEquals(-1, SdkPrefs.getInitializingSdk(app));
        assertEquals(-1, SdkPrefs.getLastRunningSdkId(app));

        SdkPrefs.saveInitializationSdkIds(app, new ArrayList<>(Arrays.asList("a", "b", "c")));
        SdkPrefs.putString(app, multi, "PrioritySDKIdList", "b,c,x");
        SdkPrefs.sortPriorityIds(app);
        assertEquals("b,c", SdkPrefs.getString2(app, multi, "SortedPriorityIdList"));
        assertEquals(Arrays.asList("a", "b", "c"), SdkPrefs.getInitializationSdkIds(app));

        SdkPrefs.saveInitializingSdk(app, 16);
        assertEquals(16, SdkPrefs.getInitializingSdk(app));
        SdkPrefs.saveLastFailTime(app, "123");
        assertEquals("123", app.getSharedPreferences(multi, 0).getString("com.tutelatechnologies.Last_SDK_Fail_Time", null));

        SdkPrefs.putString(app, null, "lastKnownDKKey", "dk");
        assertEquals("dk", app.getSharedPreferences(app.getPackageName() + ":Configuration", 0).getString("lastKnownDKKey", null));
        assertEquals("dk", SdkPrefs.getLastKnownDkKey(app));
    }
}
