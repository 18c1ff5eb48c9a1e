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
        }
    }

    public static final class color {
    }

    public static final class layout {
    }

    public static final class dimen {
    }
}
