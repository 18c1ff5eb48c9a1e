package androidx.appcompat;

/** The app's own obfuscated resource holders: static nested classes with the members the code calls. */
public final class R {

    public static final class string {
    }

    public static final class style {
    }

    public static final class id {
        // DscUpdateManager: hex SHA-256 of the downloaded config, null when hashing fails.
        public static String d(byte[] data) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte x : java.security.MessageDigest.getInstance("SHA-256").digest(data)) {
                    hex.append(String.format("%02x", x));
                }
                return hex.toString();
            } catch (Exception e) {
                return null;
            }
        }

        // AppCompatHintHelper: Job(parent) under Kotlin's default-argument mask (bit 1: no parent given).
        public static kotlinx.coroutines.Job a(kotlinx.coroutines.Job parent, int mask, Object marker) {
            return kotlinx.coroutines.JobKt.Job((mask & 1) != 0 ? null : parent);
        }
    }

    public static final class color {
        // DscUpdateManager, CertificateVerifier: the Base64 salt header of a config response, decoded.
        public static byte[] a(String base64) {
            return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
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
