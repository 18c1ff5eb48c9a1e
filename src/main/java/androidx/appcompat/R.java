package androidx.appcompat;

import java.util.Map;

/** The app's own obfuscated resource holders: static nested classes with the members the code calls. */
public final class R {

    public static final class string {
        // report mappers: a key goes into the map only with a non-null value
        public static void i(Map<String, Object> map, String key, Object value) {
            if (value != null) map.put(key, value);
        }
    }

    public static final class id {
        // AppCompatHintHelper: Job(parent) under Kotlin's default-argument mask (bit 1: no parent given).
        public static kotlinx.coroutines.Job a(kotlinx.coroutines.Job parent, int mask, Object marker) {
            return kotlinx.coroutines.JobKt.Job((mask & 1) != 0 ? null : parent);
        }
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
