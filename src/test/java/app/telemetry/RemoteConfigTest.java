/*
 * Checks that RemoteConfig reads its values from the JSON stored under "tut" in PreferenceStore.
 * Foreground overrides win only in the foreground getter. Each getter returns its own marker value
 * for a key that is missing.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void readsTheStoredConfigWithForegroundOverridesFirstAndMarkersWhenMissing() {
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes getInstance build a new config that reads the JSON stored
        // below, not one left over from an earlier test.
        RemoteConfig.instance = null;
        new PreferenceStore(app).putString("tut", "{\"tutInterval\":60,\"tutOther\":5,\"tutName\":\"n\",\"tutBig\":9000000000,"
                + "\"tutOn\":true,\"foregroundOverrides\":{\"tutInterval\":10},"
                + "\"tutEnableCollectionLocationFilter\":\"[[1.5,2.5],[3,4]]\"}");
        RemoteConfig config = RemoteConfig.getInstance(app);

        // getForegroundInt prefers the value in foregroundOverrides (10) over the top-level 60,
        // while getInt reads only the top level. With no override, tutOther falls back to its
        // top-level 5.
        assertEquals(10, config.getForegroundInt("tutInterval"));
        assertEquals(60, config.getInt("tutInterval"));
        assertEquals(5, config.getForegroundInt("tutOther"));
        assertEquals("n", config.getString("tutName"));
        assertEquals(9000000000L, config.getLong("tutBig"));
        assertTrue(config.getBoolean("tutOn"));
        // The filter string is parsed as JSON pairs of doubles: entry 0 is [1.5, 2.5], so index 1
        // is 2.5.
        assertEquals(2.5, config.getLocationFilter().get(0)[1], 0);

        // Missing keys give markers rather than errors: MIN_VALUE for int and long, an empty
        // string, and null for a boolean.
        assertEquals(Integer.MIN_VALUE, config.getForegroundInt("missing"));
        assertEquals(Long.MIN_VALUE, config.getLong("missing"));
        assertEquals("", config.getString("missing"));
        assertNull(config.getBoolean("missing"));
        assertEquals("https://config.example/register.php", config.getRegistrationUrl());

        new PreferenceStore(app).putString("tut", "{}");
        // After the stored JSON is replaced by an empty object, getLocationFilter returns the very
        // object held in the static collectionLocationFilter field.
        assertSame(RemoteConfig.collectionLocationFilter, config.getLocationFilter());
    }
}
