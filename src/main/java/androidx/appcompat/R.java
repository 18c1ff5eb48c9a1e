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
        /** Upload hash: SHA-256 (hex) of the file's bytes followed by the two strings in UTF-8. */
        public static String c(java.io.File file, String deployment, String deviceId) {
            try {
                java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
                data.write(java.nio.file.Files.readAllBytes(file.toPath()));
                data.write(String.valueOf(deployment).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                data.write(String.valueOf(deviceId).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                return d(data.toByteArray());
            } catch (java.io.IOException e) {
                return null;
            }
        }

        // DscUpdateManager and the upload hash: hex SHA-256 of the data, null when hashing fails.
        public static String d(byte[] data) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte x : java.security.MessageDigest.getInstance("SHA-256").digest(data)) {
                    hex.append(String.format(java.util.Locale.ENGLISH, "%02x", x));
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
