package app.io;

/** Base64 text to bytes. */
public final class Base64Codec {
    // DscUpdateManager, CertificateVerifier: the Base64 salt header of a config response, decoded.
    public static byte[] decode(String base64) {
        return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
    }
}
