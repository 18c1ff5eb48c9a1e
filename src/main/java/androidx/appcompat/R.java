package androidx.appcompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's own obfuscated resource holders: static nested classes with the members the code calls. */
public final class R {

    public static final class string {
        // report mappers: a key goes into the map only with a non-null value
        public static void i(Map<String, Object> map, String key, Object value) {
            if (value != null) map.put(key, value);
        }
    }

    public static final class style {
        // report and config JSON: each getter gives null for an absent or null key and throws
        // JSONException for a value of another type
        public static String t(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        public static Integer r(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getInt(key);
        }

        public static Long s(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getLong(key);
        }

        public static Boolean o(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getBoolean(key);
        }

        public static Double p(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getDouble(key);
        }

        public static Float q(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : (float) json.getDouble(key);
        }

        /** Puts the value only when it is non-null. */
        public static void u(JSONObject json, String key, Object value) throws JSONException {
            if (value != null) json.put(key, value);
        }

        public static List<String> z(JSONArray array) throws JSONException {
            List<String> list = new ArrayList<>(array.length());
            for (int n = 0; n < array.length(); n++) list.add(array.getString(n));
            return list;
        }

        public static JSONArray x(List<String> list) {
            return new JSONArray(list);
        }
    }

    public static final class id {
        // AppCompatHintHelper: Job(parent) under Kotlin's default-argument mask (bit 1: no parent given).
        public static kotlinx.coroutines.Job a(kotlinx.coroutines.Job parent, int mask, Object marker) {
            return kotlinx.coroutines.JobKt.Job((mask & 1) != 0 ? null : parent);
        }
    }

    public static final class color {
    }

    public static final class layout {
        // app.sdk.CompositeSdk: the version number at the head of a SignalSdk id ("<version>-<uuid>").
        public static int d(String sdkId) {
            return Integer.parseInt(sdkId.substring(0, sdkId.indexOf('-')));
        }
    }

    public static final class dimen {
        // AppCompatHintHelper: an interpreter operation's argument count check.
        public static void zzh(String name, int count, java.util.List<com.google.android.gms.internal.measurement.zzap> args) {
            if (args.size() != count) {
                throw new IllegalArgumentException(String.format("%s operation requires %s parameters found %s", name, count, args.size()));
            }
        }
    }
}
