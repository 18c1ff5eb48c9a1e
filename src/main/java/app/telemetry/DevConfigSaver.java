/*
 * A Runnable that writes the enabled flag under the key "dev_config_2" into the SDK's default
 * shared preferences file, and does nothing when no context was given.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

public class DevConfigSaver implements Runnable {

    public final Context context;
    public final boolean enabled;

    public DevConfigSaver(Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if (context != null) {
            String defaultPrefsName = SdkPrefs.getDefaultPrefsName(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("dev_config_2", enabled);
            // commit() writes synchronously on whatever thread runs run(), rather than queuing the
            // write as apply() would.
            editor.commit();
        }
    }
}
