/*
 * Builds hex SHA-256 digests. uploadHash joins the file bytes with two strings and hands the
 * result to sha256Hex, and both return null instead of throwing.
 */
package app.io;

/** SHA-256 hashes in hex: of data, and the upload hash of a file. */
public final class Hashes {
    /** Upload hash: SHA-256 (hex) of the file's bytes followed by the two strings in UTF-8. */
    public static String uploadHash(java.io.File file, String deployment, String deviceId) {
        try {
            java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
            // The whole file is read into memory, so memory use grows with the file's size.
            data.write(java.nio.file.Files.readAllBytes(file.toPath()));
            // String.valueOf turns a null argument into the text "null", and that text is hashed.
            data.write(String.valueOf(deployment).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            data.write(String.valueOf(deviceId).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return sha256Hex(data.toByteArray());
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Hex SHA-256 of the data, null when hashing fails. */
    public static String sha256Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : java.security.MessageDigest.getInstance("SHA-256").digest(data)) {
                // Each byte becomes two lowercase hex digits, a negative one as its unsigned value
                // (-1 gives "ff"), so a result is always 64 characters; Locale.ENGLISH keeps the
                // digits ASCII.
                hex.append(String.format(java.util.Locale.ENGLISH, "%02x", x));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
