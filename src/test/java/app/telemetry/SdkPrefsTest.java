/*
 * Checks that sorting the priority ids keeps, in priority order, only the ids that appear in the
 * initialization list, and that the saved initialization list reads back unchanged.
 */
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
    public void thePriorityListKeepsOnlyInitializedSdkIds() {
        Context app = RuntimeEnvironment.getApplication();
        // The multi-SDK prefs file name is the package name followed by a fixed suffix.
        String multi = app.getPackageName() + "MultiSDKPrefsFileName";
        SdkPrefs.saveInitializationSdkIds(app, new ArrayList<>(Arrays.asList("a", "b", "c")));
        SdkPrefs.putString(app, multi, "PrioritySDKIdList", "b,c,x");
        // "b,c,x" is checked against the initialized a, b and c: x is dropped, the order b,c is
        // kept, and a is not added.
        SdkPrefs.sortPriorityIds(app);
        assertEquals("b,c", SdkPrefs.getString(app, multi, "SortedPriorityIdList"));
        assertEquals(Arrays.asList("a", "b", "c"), SdkPrefs.getInitializationSdkIds(app));
    }
}
