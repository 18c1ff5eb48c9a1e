/*
 * Reads remote configuration from one JSON string stored in preferences under "tut", through a
 * lazily made shared instance. Every getter reparses that string and returns a sentinel when the
 * text is empty, the key is absent or parsing fails: "" for strings, Long.MIN_VALUE,
 * Integer.MIN_VALUE, and null for Booleans. URL and location-filter getters put defaults over
 * those sentinels.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConfig {
    public static final long MINUTES_PER_DAY = 1440L;
    public static ArrayList<Double[]> defaultLocationFilter;
    /**
     * What getLocationFilter returns when no usable filter is configured; every such caller gets
     * this same list object.
     */
    public static ArrayList<Double[]> collectionLocationFilter;
    public static RemoteConfig instance;
    public final ConfigStore store;

    public RemoteConfig(Context context) {
        this.store = new PreferenceStore(context);
    }

    static {
        instance = null;
        defaultLocationFilter = new ArrayList<>();
        collectionLocationFilter = new ArrayList<>();
    }

    /**
     * The first context passed builds the store; later contexts are ignored once the instance
     * exists.
     */
    public static RemoteConfig getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConfig(context);
        }

        return instance;
    }

    /** Minutes after which the device id is made anew (remote config); 0, or none set, is never. */
    public static long getDeviceIdResetMinutes(Context context) {
        long minutes = getInstance(context).getLong("tutDeviceIdResetInterval");
        // Long.MIN_VALUE is getLong's result for a missing or unreadable key.
        return minutes == Long.MIN_VALUE ? 0L : minutes;
    }

    /**
     * Returns "" for an empty store, an absent key or a parse error.
     */
    public final String getString(String key) {
        String raw = ((PreferenceStore)this.store).prefs.getString("tut", "");
        String value = "";
        if (raw != null && !raw.isEmpty()) {
            try {
                JSONObject json = new JSONObject(raw);
                if (json.has(key)) {
                    value = json.getString(key);
                }
            } catch (Exception ex) {
                Logging.logToSink(LogLevel.ERROR.level, "TUDSCConfiguration", "Problem pulling latest configuration string out of raw configuration, likely caused by no input for this field in the DSC.", ex);
            }
        }

        return value;
    }

    /**
     * Long.MIN_VALUE stands for absent or unreadable, so callers test for it before using the
     * value.
     */
    public final long getLong(String key) {
        String raw = ((PreferenceStore)this.store).prefs.getString("tut", "");
        if (raw != null && !raw.isEmpty()) {
            try {
                JSONObject json = new JSONObject(raw);
                if (json.has(key)) {
                    return json.getLong(key);
                }
            } catch (Exception ex) {
                Logging.logToSink(LogLevel.ERROR.level, "TUDSCConfiguration", "Problem pulling latest configuration long out of raw configuration", ex);
            }
        }

        return -9223372036854775808L;
    }

    public final int getInt(String key) {
        String raw = ((PreferenceStore)this.store).prefs.getString("tut", "");
        // Stays Integer.MIN_VALUE unless the key is found and read as an int.
        int value = -2147483648;
        if (raw != null && !raw.isEmpty()) {
            try {
                JSONObject json = new JSONObject(raw);
                if (json.has(key)) {
                    value = json.getInt(key);
                }
            } catch (Exception ex) {
                Logging.logToSink(LogLevel.ERROR.level, "TUDSCConfiguration", "Problem pulling latest configuration int out of raw configuration", ex);
            }
        }

        return value;
    }

    /**
     * Null, not false, when unset, so callers can tell the two apart; unboxing it without a check
     * throws NullPointerException.
     */
    public final Boolean getBoolean(String key) {
        String raw = ((PreferenceStore)this.store).prefs.getString("tut", "");
        if (raw != null && !raw.isEmpty()) {
            try {
                JSONObject json = new JSONObject(raw);
                if (json.has(key)) {
                    return json.getBoolean(key);
                }
            } catch (Exception ex) {
                Logging.logToSink(LogLevel.ERROR.level, "TUDSCConfiguration", "Problem pulling latest configuration boolean out of raw configuration", ex);
            }
        }

        return null;
    }

    /**
     * For {"x":5,"foregroundOverrides":{"x":9}} this gives 9 for "x", and without that override
     * entry 5. A failure in either step returns Integer.MIN_VALUE.
     */
    public final int getForegroundInt(String key) {
        String raw = ((PreferenceStore)this.store).prefs.getString("tut", "");
        if (raw != null && !raw.isEmpty()) {
            try {
                JSONObject json = new JSONObject(raw);
                // Foreground overrides take precedence over the general value
                if (json.has("foregroundOverrides")) {
                    // The overrides entry is read as a string and parsed again as its own object.
                    JSONObject overrides = new JSONObject(json.getString("foregroundOverrides"));
                    if (overrides.has(key)) {
                        return overrides.getInt(key);
                    }
                }

                // getInt rereads and reparses the stored string rather than reusing json.
                return this.getInt(key);
            } catch (Exception ex) {
                Logging.logToSink(LogLevel.ERROR.level, "TUDSCConfiguration", "Problem pulling latest FG configuration int out of raw configuration", ex);
            }
        }

        return -2147483648;
    }

    public String getDeploymentCheckUrl() {
        String url = this.getString("tutDeploymentCheckUrl");
        // An empty configured value falls back to the built-in address.
        return url != null && !url.isEmpty() ? url : "https://config.example/tokenCheck.php";
    }

    public String getRegistrationUrl() {
        String url = this.getString("tutRegistrationUrl");
        return url != null && !url.isEmpty() ? url : "https://config.example/register.php";
    }

    public ArrayList<Double[]> getLocationFilter() {
        ArrayList filter = collectionLocationFilter;

        try {
            String raw = this.getString("tutEnableCollectionLocationFilter");
            if (raw != null && !raw.equals("")) {
                JSONArray array = new JSONArray(raw);
                if (array.isNull(0) || array.length() == 0) {
                    return filter;
                }

                filter = NetworkUtils.toDoubleArrayList(array);
            }
        } catch (Exception ex) {
            Logging.logToSink(LogLevel.ERROR.level, "TUDSCConfiguration", "Error getting location filter for data collection.", ex);
        }

        return filter;
    }
}
