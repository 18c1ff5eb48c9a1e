/*
 * Converts between org.json values and nullable boxed Java types for report and config parsing.
 * Each getter checks isNull first, so a missing key and an explicit JSON null both give null, and
 * only then calls the typed getter. The two putIfNotNull methods keep null values out of a
 * JSONObject or a map, and the list helpers copy between JSONArray and List<String>.
 */
package app.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report and config JSON: each getter gives null for an absent or null key and throws
 * JSONException for a value of another type.
 */
public final class JsonFields {

    public static String stringOrNull(JSONObject json, String key) throws JSONException {
        // isNull is true both for an absent key and for JSONObject.NULL, so the typed getter is
        // never reached for either.
        return json.isNull(key) ? null : json.getString(key);
    }

    public static Integer intOrNull(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getInt(key);
    }

    public static Long longOrNull(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getLong(key);
    }

    public static Boolean booleanOrNull(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getBoolean(key);
    }

    public static Double doubleOrNull(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getDouble(key);
    }

    public static Float floatOrNull(JSONObject json, String key) throws JSONException {
        // Read as a double and then narrowed, so precision beyond float is lost; e.g. 0.1 becomes
        // the nearest float.
        return json.isNull(key) ? null : (float) json.getDouble(key);
    }

    /** Puts the value only when it is non-null. */
    public static void putIfNotNull(JSONObject json, String key, Object value) throws JSONException {
        // A null value leaves the key absent, and an existing key of that name keeps its old
        // value.
        if (value != null) json.put(key, value);
    }

    /** The report mappers' form: a key goes into the map only with a non-null value. */
    public static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    public static List<String> toStringList(JSONArray array) throws JSONException {
        // Sized to the array so the list doesn't grow during the copy; the order follows the array
        // index.
        List<String> list = new ArrayList<>(array.length());
        for (int n = 0; n < array.length(); n++) list.add(array.getString(n));
        return list;
    }

    public static JSONArray toJsonArray(List<String> list) {
        // Each string becomes one element in list order; an empty list gives an empty array.
        return new JSONArray(list);
    }
}
