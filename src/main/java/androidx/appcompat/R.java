package androidx.appcompat;

/** The app's own obfuscated resource holders: static nested classes with the members the code calls. */
public final class R {

    public static final class string {
    }

    public static final class style {
    }

    public static final class id {
        /** Upload hash: SHA-256 (hex) of the file's bytes followed by the two strings in UTF-8. */
        public static String c(java.io.File file, String deployment, String deviceId) {
            try {
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                digest.update(java.nio.file.Files.readAllBytes(file.toPath()));
                digest.update(String.valueOf(deployment).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                digest.update(String.valueOf(deviceId).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest.digest()) {
                    hex.append(String.format(java.util.Locale.ENGLISH, "%02x", b));
                }
                return hex.toString();
            } catch (Exception e) {
                return null;
            }
        // AppCompatHintHelper: Job(parent) under Kotlin's default-argument mask (bit 1: no parent given).
        public static kotlinx.coroutines.Job a(kotlinx.coroutines.Job parent, int mask, Object marker) {
            return kotlinx.coroutines.JobKt.Job((mask & 1) != 0 ? null : parent);
        }
    }

    public static final class color {
    }

    public static final class layout {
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
