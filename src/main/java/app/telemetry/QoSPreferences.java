/*
 * Stores and reads long values in one app-private preferences file. Both methods return a fallback
 * rather than throwing: false or the given default when the context is null or the preference call
 * fails.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.tutelatechnologies.sdk.framework.LogLevel;

public class QoSPreferences {

    public static boolean putLongPref(Context context, String key, long value) {
        if (context == null) {
            return false;
        }

        try {
            SharedPreferences prefs = context.getSharedPreferences("com.Tutela.NAT.SDK:QoSTests", 0);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putLong(key, value);
            // The boolean from commit is not checked, so true means only that the edit ran without
            // an exception.
            editor.commit();

            return true;
        } catch (Exception e) {
            String msg = "Error setting the " + key + " Preference with: " + value;
            DebugLog.errorOccurred = true;
            DebugLog.logAtLevel(LogLevel.ERROR.level, "TNAT_SDK_QoSTEST_Preference", msg, e);
            return false;
        }
    }

    public static long getLongPref(Context context, String key, long defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        try {
            SharedPreferences prefs = context.getSharedPreferences("com.Tutela.NAT.SDK:QoSTests", 0);
            return prefs.getLong(key, defaultValue);
        } catch (Exception e) {
            String msg = "Error getting the " + key + " preference";
            // Both methods set the shared DebugLog.errorOccurred flag on failure before logging
            // the error.
            DebugLog.errorOccurred = true;
            DebugLog.logThrowable("TNAT_SDK_QoSTEST_Preference", msg, e);
            return defaultValue;
        }
    }

}
