package app.telemetry;

import android.content.Context;
import android.util.Base64;


import app.error.SdkException;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A helper class to verify data from the SDK Server against the embedded signing certificate.
 */
public class CertificateVerifier {
    public static final String tag = CertificateVerifier.class.getSimpleName();

    /**
     * Will verify if the incoming request came from the SDK server using an RSA key signature.
     *
     * @return true if the request is in good standing.
     */
    public static boolean verifyRequest(String signature, String deploymentKey, String payload, String signatureOut) throws SdkException {
        // Base64 text of the embedded certificate, parsed again on every call.
        String x509Cert = "MIIFfDCCBGSgAwIBAgIQA+ewJnlsYySNGTbfeYOZfjANBgkqhkiG9w0BAQsFADBl\n" +
                "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
                "d3cuZGlnaWNlcnQuY29tMSQwIgYDVQQDExtEaWdpQ2VydCBTSEEyIEFzc3VyZWQg\n" +
                "SUQgQ0EwHhcNMjEwNDE0MDAwMDAwWhcNMjQwNDEzMjM1OTU5WjCBiDELMAkGA1UE\n" +
                "BhMCQ0ExGTAXBgNVBAgTEEJyaXRpc2ggQ29sdW1iaWExETAPBgNVBAcTCFZpY3Rv\n" +
                "cmlhMSAwHgYDVQQKExdUdXRlbGEgVGVjaG5vbG9naWVzIEx0ZDEMMAoGA1UECxMD\n" +
                "T3BzMRswGQYDVQQDExJUdXRlbGEgU2lnbmluZzIwMjEwggEiMA0GCSqGSIb3DQEB\n" +
                "AQUAA4IBDwAwggEKAoIBAQDYTLHAYO6mvmTqcod0uhJw5qsKBgLgQ6M2r8Wa3UnK\n" +
                "0eVpxwjvXzsP+UrIcQiDWI9p80fLE1fw2CDUNvUMAQxq/SXoK65kzRqf6BO6zBY4\n" +
                "07U6wC3Szi2L+jF4dxW7nlYBZSxO6FT2NeJ1+fcyVU8sHPByuHNoXihuEnZz9etl\n" +
                "/ppm6yvxicb2ERjVcdTeWU6u0j0Es5aPFGtpindq3tapxcMp0a63uYNbX1amMa+A\n" +
                "S8j+4Wh+2eY80RP7+IgwBetEwBZ6t6pH33ydn2EQ6l+dexhKIfcO4E9ZcW7LaMZP\n" +
                "a5pCWpQN4Urb1kff9EpcWjwrOLq/a9R4hyeVQH4QtcXPAgMBAAGjggICMIIB/jAf\n" +
                "BgNVHSMEGDAWgBTnAiOAAE/Y17yUC9k/dDlJMjyKeTAdBgNVHQ4EFgQUuIzOT9bc\n" +
                "JrAHRL+KVL93Jo4TUGMwDAYDVR0TAQH/BAIwADA0BgNVHREELTArgSl0dXRlbGEr\n" +
                "c2lnbmluZzIwMjFAdHV0ZWxhdGVjaG5vbG9naWVzLmNvbTAOBgNVHQ8BAf8EBAMC\n" +
                "BsAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMEMGA1UdIAQ8MDowOAYK\n" +
                "YIZIAYb9bAQBAjAqMCgGCCsGAQUFBwIBFhxodHRwczovL3d3dy5kaWdpY2VydC5j\n" +
                "b20vQ1BTMIGIBgNVHR8EgYAwfjA9oDugOYY3aHR0cDovL2NybDMuZGlnaWNlcnQu\n" +
                "Y29tL0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLWczLmNybDA9oDugOYY3aHR0cDov\n" +
                "L2NybDQuZGlnaWNlcnQuY29tL0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLWczLmNy\n" +
                "bDB5BggrBgEFBQcBAQRtMGswJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmRpZ2lj\n" +
                "ZXJ0LmNvbTBDBggrBgEFBQcwAoY3aHR0cDovL2NhY2VydHMuZGlnaWNlcnQuY29t\n" +
                "L0RpZ2lDZXJ0U0hBMkFzc3VyZWRJRENBLmNydDANBgkqhkiG9w0BAQsFAAOCAQEA\n" +
                "c9o7TcmDbBNvoC+hfdMBI1c+g0GDGOtKUlX8rbuo1600NsECibudb2OkpyybGQ8J\n" +
                "TiHPdurSH0stzxrgyTGpIhljpZUcrZVq12zVA3Gc/oYcXGWwEmou8G2xRNLwrWTJ\n" +
                "Qoptpugl/r5sGRlieOHIN2HYGn4FC/fsYp2lE/90Tn2Aarkfxg1Lq5J3l0ie3+BV\n" +
                "+sp1vRPqWqrYTsTZyJt6Yc7ZPgla9sVjXyCn8P6viFJToFxASyJk3yLp0gIsamlJ\n" +
                "mcexdw2x0GDN7NsyE6/JfzfJVjj/uXvPndVOH5iMiNVFhTUqYmsKklgxyihI6CB4\n" +
                "LH3KQp06Y1qv5N8qIUWcsA==";
        PublicKey publicKey = null;
        try {
            X509Certificate x509Certificate = parseCertificate(x509Cert);
            publicKey = x509Certificate.getPublicKey();
        } catch (Exception ex) {
            // In case we can't parse the certificate publicKey will be null.
        }

        // Any null input, or an embedded certificate that failed to parse, throws SdkException
        // rather than returning false, so callers must handle both outcomes.
        if (deploymentKey == null || signature == null || publicKey == null ||
                payload == null || signatureOut == null) {
            throw new SdkException("Device has failed security check.");
        }

        byte[] rawOut = Base64.decode(payload, Base64.DEFAULT);

        // Only an initial capacity, mixing character counts with a byte length; the stream grows
        // as needed. Example: 10 + 32 + 20 = 62.
        int totalLength = deploymentKey.length() + rawOut.length + signature.length();
        ByteArrayOutputStream output = new ByteArrayOutputStream(totalLength);

        // The signed message is the UTF-8 deploymentKey, then rawOut, then the UTF-8 signature,
        // back to back with no separators. Changing the order or encoding breaks verification
        // against signatureOut.
        try {
            output.write(deploymentKey.getBytes("UTF-8"));
            output.write(rawOut);
            output.write(signature.getBytes("UTF-8"));

            return verifySignature(output.toByteArray(), signatureOut, publicKey);
        } catch (Exception ex) {
            // Failures while building the message are logged and return false.
            Logging.logToSink(LogLevel.WARNING.level, tag, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Will verify the public key and the server request match up.
     *
     * @param message The message that was sent and signed.
     * @param signature The hex encoded signature that came back.
     * @param publicKey This SDK's public key.
     * @return true if the signature can be verified with the key, false otherwise.
     */
    public static boolean verifySignature(byte[] message, String signature, PublicKey publicKey) {

        // Hex decoding, two characters per byte: "a1ff" becomes {0xA1, 0xFF}. An odd length throws
        // StringIndexOutOfBoundsException here, outside the try. A non-hex character makes
        // Character.digit return -1 and yields a wrong byte, not an error.
        byte [] rawSignature = new byte[signature.length() / 2];

        for (int i = 0; i < signature.length(); i+=2) {
            rawSignature[i/2] = (byte) ((Character.digit(signature.charAt(i), 16) << 4) +
                    Character.digit(signature.charAt(i+1), 16));
        }

        boolean result = false;

        // Any exception, such as an unusable key, is logged and leaves the result false.
        try {
            // Standard JCA name for SHA-256 with RSA PKCS#1 v1.5 signatures.
            Signature sha256WithRSA = Signature.getInstance("SHA256withRSA");
            sha256WithRSA.initVerify(publicKey);
            sha256WithRSA.update(message);
            result = sha256WithRSA.verify(rawSignature);
        } catch (Exception ex) {
            Logging.logToSink(LogLevel.WARNING.level, tag, "Error verify signature.2", ex);
        }

        return result;
    }

    /**
     * Gets the certificate for secure communication with the servers from the preferences.
     *
     * @param applicationContext The context of the running application.
     * @return The string of the client certificate to use for secure communication, or null if none is set.
     */
    public static String getCustomCertificate(Context applicationContext) {
        String sdkSetCertificate = SdkPrefs.getDefaultString(applicationContext, "CustomUploadCertificate");
        // Null and empty both mean no custom certificate and return null.
        if (sdkSetCertificate != null && !sdkSetCertificate.isEmpty()) {
            return sdkSetCertificate;
        }

        return null;
    }

    /**
     * Creates an SSL Socket Factory that trusts the custom certificate stored in the preferences.
     *
     * @param applicationContext The context of the running application.
     * @return An SSL Socket Factory the SDK can use to initialize a secure connection to the servers.
     * @throws SdkException if the certificate cannot be Base64 decoded.
     * @throws IOException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public static SSLSocketFactory createSslSocketFactory(Context applicationContext)
            throws SdkException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // With no custom certificate, null reaches parseCertificate, where Base64.decode fails and
        // an SdkException is thrown.
        X509Certificate x509Certificate = parseCertificate(getCustomCertificate(applicationContext));

        //Implementing a keystore that implements Certificated Pinning.
        String keyStoreType = "BKS";
        String alias = "nat";

        // The store holds only this certificate, so the trust manager built from it accepts only
        // chains ending there. System CAs are not trusted.
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) creates an empty store; entries cannot be set before loading.
        keyStore.load(null, null);
        keyStore.setCertificateEntry(alias, x509Certificate);

        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers, so no client certificate is offered; a null SecureRandom uses the
        // default source.
        sslContext.init(null, tmf.getTrustManagers(), null);

        SSLSocketFactory factory = sslContext.getSocketFactory();

        return factory;
    }

    /**
     * Builds the certificate to use with secure communication, from the correct BASE64 string.
     *
     * @param sslCert The cert to build, with BASE64 encoding.
     * @return The certificate into an X509Certificate object.
     * @throws SdkException if the cert cannot be parsed.
     * @throws CertificateException if the cert is not a valid certificate.
     */
    public static X509Certificate parseCertificate(String sslCert)
            throws SdkException, CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream in;

        try {
            // Base64.DEFAULT decoding skips the line breaks in wrapped input such as the embedded
            // certificate.
            byte [] certBytes = Base64.decode(sslCert, Base64.DEFAULT);
            in = new ByteArrayInputStream(certBytes);
        } catch (Exception e) {
            throw new SdkException("The Certificate provided failed during Base64 decode.");
        }
        // Malformed certificate data throws CertificateException unwrapped; only Base64 failures
        // become SdkException.
        X509Certificate cert = (X509Certificate) certFactory.generateCertificate(in);
        return cert;
    }

}
