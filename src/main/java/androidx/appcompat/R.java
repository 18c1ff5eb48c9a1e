package androidx.appcompat;

import java.util.Map;

/** The report mappers' map helper, as they call it (R.string.i). */
public final class R {

    public static final class string {
        // report mappers: a key goes into the map only with a non-null value
        public static void i(Map<String, Object> map, String key, Object value) {
            if (value != null) map.put(key, value);
        }
    }
}
