/*
 * Static typed read/write helpers over the single "com.Tutela.NAT.SDK" SharedPreferences file in
 * private mode (the 0 passed on every open). Each getter returns its default on a null context, a
 * missing key or any exception. Each setter returns false on a null context or on an exception.
 * Every exception sets the global DebugLog.fallbackMode and is logged, and nothing here ever
 * clears that flag. List values are stored as JSON array strings. A few named wrappers at the end
 * fix the keys and defaults for specific SDK state flags.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.Defaults;
import com.tutelatechnologies.sdk.framework.DefaultMarker;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import messages.MessageBuilder;

/**
 * Typed wrappers over Android {@link android.content.SharedPreferences} for the SDK.
 * Every accessor returns a default on a null context or on failure, and logs exceptions
 * via {@link DebugLog} after setting {@code fallbackMode = true}.
 *
 * <p>All accessors target the "com.Tutela.NAT.SDK" prefs file, opened via
 * {@link Context#getSharedPreferences(String, int)} with {@link Context#MODE_PRIVATE}.
 */
public class PrefsStore {

    // =====================================================================
    // getters
    // =====================================================================

    public static long getLongPref(Context ctx, String pref) {
        // A missing key, a null context and a failed read all give 0L, so the caller cannot tell
        // them apart.
        if (ctx == null) return 0L;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            // A key stored under another type makes getLong throw ClassCastException, which the
            // catch below turns into the 0L default.
            return p.getLong(pref, 0L);
        } catch (Exception e) {
            // fallbackMode is set before logging, so the flag is raised even if logging itself
            // fails.
            DebugLog.fallbackMode = true;
            DebugLog.logAtLevel(LogLevel.ERROR.level, "TNAT_INTERNAL_Pref",
                    MessageBuilder.concat("Error getting the ", pref, " preference"), e);
        }
        return 0L;
    }

    public static int getIntPref(Context ctx, String pref) {
        if (ctx == null) return 0;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            return p.getInt(pref, 0);
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logAtLevel(LogLevel.ERROR.level, "TNAT_INTERNAL_Pref",
                    MessageBuilder.concat("Error getting the ", pref, " preference"), e);
        }
        return 0;
    }

    public static boolean getBooleanPref(Context ctx, String pref) {
        if (ctx == null) return false;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            return p.getBoolean(pref, false);
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            // Boolean and OrDefault getters log through logThrowable with no level, while the long
            // and int getters pass LogLevel.ERROR explicitly.
            DebugLog.logThrowable("TNAT_INTERNAL_Pref",
                    MessageBuilder.concat("Error getting the ", pref, " preference"), e);
        }
        return false;
    }

    /**
     * Same as getIntPref except the caller picks the value used for a missing key, a null context
     * and failure.
     */
    public static int getIntPrefOrDefault(Context ctx, String pref, int defaultTo) {
        if (ctx == null) return defaultTo;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            return p.getInt(pref, defaultTo);
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logThrowable("TNAT_INTERNAL_Pref",
                    MessageBuilder.concat("Error getting the ", pref, " preference"), e);
        }
        return defaultTo;
    }

    public static long getLongPrefOrDefault(Context ctx, String pref, long defaultTo) {
        if (ctx == null) return defaultTo;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            return p.getLong(pref, defaultTo);
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logThrowable("TNAT_INTERNAL_Pref",
                    MessageBuilder.concat("Error getting the ", pref, " preference"), e);
        }
        return defaultTo;
    }

    public static String getStringPrefOrDefault(Context ctx, String pref, String defaultTo) {
        if (ctx == null) return defaultTo;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            return p.getString(pref, defaultTo);
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            // This message also shows the default that will be returned, so the log makes clear
            // which value the caller gets.
            DebugLog.logThrowable("TNAT_INTERNAL_Pref",
                    "Error getting the " + pref + " preference. " +
                            defaultTo + " will be used as the supplied default instead.", e);
        }
        return defaultTo;
    }

    public static ArrayList<String> getStringListPrefOrDefault(Context ctx, String pref,
            ArrayList<String> defaultTo) {
        if (ctx == null) return defaultTo;
        try {
            // The default is turned into JSON and given as the getString fallback, so a missing
            // key parses the default back. The returned list is then built by
            // NetworkUtils.toStringList, not the defaultTo reference. Malformed stored JSON throws
            // and returns defaultTo itself.
            String rawJSON = new JSONArray(defaultTo).toString();
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            String jsonString = p.getString(pref, rawJSON);
            JSONArray ja = new JSONArray(jsonString);
            return NetworkUtils.toStringList(ja);
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logThrowable("TNAT_INTERNAL_Pref",
                    MessageBuilder.concat("Error getting the ", pref, " preference"), e);
        }
        return defaultTo;
    }

    public static boolean getBooleanPrefOrDefault(Context ctx, String pref, boolean defaultTo) {
        if (ctx == null) return defaultTo;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            return p.getBoolean(pref, defaultTo);
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logThrowable("TNAT_INTERNAL_Pref",
                    MessageBuilder.concat("Error getting the ", pref, " preference"), e);
        }
        return defaultTo;
    }

    /**
     * Typed getter for {@code ArrayList<Double[]>} preferences. Returns {@code defaultTo}
     * on null context, JSON parse failure, missing key, or empty array.
     */
    public static ArrayList<Double[]> getDoubleArrayListPrefOrDefault(Context ctx, String pref,
            ArrayList<Double[]> defaultTo) {
        if (ctx == null) return defaultTo;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            // Unlike the string-list getter, a missing key skips parsing and returns defaultTo
            // directly.
            String jsonString = p.getString(pref, null);
            if (jsonString == null) return defaultTo;
            JSONArray ja = new JSONArray(jsonString);
            // A stored "[]" also counts as absent and gives back defaultTo, not an empty list.
            if (ja.length() == 0) return defaultTo;
            return NetworkUtils.toDoubleArrayList(ja);
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logThrowable("TNAT_INTERNAL_Pref",
                    MessageBuilder.concat("Error getting the ", pref, " preference"), e);
        }
        return defaultTo;
    }

    // =====================================================================
    // setters
    // =====================================================================

    public static boolean setIntPref(Context ctx, String pref, int value) {
        if (ctx == null) return false;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            SharedPreferences.Editor edit = p.edit();
            edit.putInt(pref, value);
            // commit() writes synchronously and its boolean result is not read. true only means no
            // exception was thrown.
            edit.commit();
            return true;
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logAtLevel(LogLevel.ERROR.level, "TNAT_INTERNAL_Pref",
                    "Error setting the " + pref + " Preference with: " + value, e);
        }
        return false;
    }

    public static boolean setLongPref(Context ctx, String pref, long value) {
        if (ctx == null) return false;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            SharedPreferences.Editor edit = p.edit();
            edit.putLong(pref, value);
            edit.commit();
            return true;
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logAtLevel(LogLevel.ERROR.level, "TNAT_INTERNAL_Pref",
                    "Error setting the " + pref + " Preference with: " + value, e);
        }
        return false;
    }

    public static boolean setStringPref(Context ctx, String pref, String value) {
        if (ctx == null) return false;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            SharedPreferences.Editor edit = p.edit();
            edit.putString(pref, value);
            edit.commit();
            return true;
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logThrowable("TNAT_INTERNAL_Pref",
                    "Error setting the " + pref + " Preference with: " + value, e);
        }
        return false;
    }

    public static boolean setBooleanPref(Context ctx, String pref, boolean value) {
        if (ctx == null) return false;
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            SharedPreferences.Editor edit = p.edit();
            edit.putBoolean(pref, value);
            edit.commit();
            return true;
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logAtLevel(LogLevel.ERROR.level, "TNAT_INTERNAL_Pref",
                    "Error setting the " + pref + " Preference with: " + value, e);
        }
        return false;
    }

    public static boolean setStringListPref(Context ctx, String pref, ArrayList<String> value) {
        if (ctx == null) return false;
        // The value is turned into JSON before the try, so an exception thrown while building it
        // reaches the caller instead of being logged.
        String valueString = new JSONArray(value).toString();
        try {
            SharedPreferences p = ctx.getSharedPreferences("com.Tutela.NAT.SDK", 0);
            SharedPreferences.Editor pEdit = p.edit();
            pEdit.putString(pref, valueString);
            pEdit.commit();
            return true;
        } catch (Exception e) {
            DebugLog.fallbackMode = true;
            DebugLog.logThrowable("TNAT_INTERNAL_Pref",
                    "Error setting the " + pref + " Preference with: " + value, e);
        }
        return false;
    }

    // =====================================================================
    // state flags
    // =====================================================================

    public static int getErrorCountInPeriod(Context context) {
        DefaultMarker defaults = Defaults.instance;
        // When the key was never set, the count reads as 3.
        return getIntPrefOrDefault(context, "tut_Error_Count_In_Period", 3);
    }

    public static long getLastExportTime(Context context) {
        // A time that was never recorded reads as 0L.
        return getLongPref(context, "Last_Export_Time");
    }

    public static boolean isLastExportFailed(Context context) {
        // Never recorded, a null context and a read failure all report false.
        return getBooleanPref(context, "LAST_EXPORT_FAILED");
    }

    public static boolean setPendingExport(Context ctx, boolean value) {
        return setBooleanPref(ctx, "Pending_Export", value);
    }

    public static boolean setArchivingInProgress(Context ctx, boolean value) {
        // The in-memory Config flag is updated first and stays updated even when persisting fails.
        // The return value reflects only the preference write.
        Config.archivingInProgress = value;
        return setBooleanPref(ctx, "ARCHIVING_IN_PROGRESS", value);
    }
}
