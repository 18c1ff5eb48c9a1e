package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Handles shared preferences for the Android SDK.
 */
public class PreferenceStore implements ConfigStore {

    // The backing shared preferences
    public final SharedPreferences prefs;

    /**
     * Creates a new PreferenceStore instance.
     * @param context The Context to use for this store.
     */
    public PreferenceStore(Context context) {
        // A null context fails fast instead of failing on the first write.
        if (context == null) { throw new RuntimeException("TUCPPSharedPreferences requires valid context to initialize."); }
        prefs = context.getSharedPreferences("TUCPPSharedPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public void putString(String name, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        // commit writes synchronously and blocks the calling thread until the write finishes.
        editor.commit();
    }
}
