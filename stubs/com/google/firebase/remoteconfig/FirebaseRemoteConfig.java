package com.google.firebase.remoteconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not on Maven Central; its values
 * come from Google's servers). Holds the values a run sets with setDefaultsAsync; getLong reads them, 0 when unset.
 */
public class FirebaseRemoteConfig {

    public static final long DEFAULT_VALUE_FOR_LONG = 0;

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setDefaultsAsync(Map<String, Object> defaults) {
        // Stored at once and returns nothing, where Firebase returns a Task that completes later.
        values.putAll(defaults);
    }

    public long getLong(String key) {
        Object value = values.get(key);
        return value == null ? DEFAULT_VALUE_FOR_LONG : Long.parseLong(value.toString());
    }
}
