/*
 * Checks two duties of CertificateVerifier under Robolectric. An RSA signature, passed as
 * lowercase hex, must verify only for the exact key and bytes it was made over. The SSL socket
 * factory built from the certificate kept in SdkPrefs must accept a server presenting that
 * certificate and reject any other. The second test starts BackendServer with the certificate from
 * the keystore named by the backend.keystore system property, then swaps the stored certificate
 * between connections. BackendServer.stop runs in a finally block, so a failed assertion does not
 * leave the server running for later tests.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import app.error.SdkException;
import backend.BackendServer;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertificateVerifierTest {

    @Test
    public void signaturesVerifyOnlyForTheirKeyAndMessage() throws Exception {
        // A fresh key pair per run means no signature made here can match the embedded
        // certificate's key by chance.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] message = "dk1700000000{\"tut\":{}}".getBytes("UTF-8");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(message);
        StringBuilder hex = new StringBuilder();
        // Each byte becomes exactly two hex digits because %02x on a Byte formats a negative value
        // as its unsigned form, so 0xF3 gives "f3".
        for (byte b : signer.sign()) {
            hex.append(String.format("%02x", b));
        }
        assertTrue(CertificateVerifier.verifySignature(message, hex.toString(), pair.getPublic()));
        // Changing a single byte of the signed message must make the same signature fail.
        message[0] = 'D';
        assertFalse(CertificateVerifier.verifySignature(message, hex.toString(), pair.getPublic()));

        // Against the embedded certificate: our key's signature fails, a missing header throws.
        assertFalse(CertificateVerifier.verifyRequest("{}", "dk", "MTcwMDAwMDAwMA==", hex.toString()));
        // Here the third argument is null, and verifyRequest must throw SdkException rather than
        // return false.
        try {
            CertificateVerifier.verifyRequest("{}", "dk", null, hex.toString());
            fail();
        } catch (SdkException expected) {
        }
    }

    @Test
    public void socketFactoryTrustsOnlyTheStoredCertificate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Before anything is stored under CustomUploadCertificate, building a factory must fail
        // with SdkException.
        try {
            CertificateVerifier.createSslSocketFactory(context);
            fail();
        } catch (SdkException expected) {
        }

        char[] password = "backend".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            store.load(in, password);
        }
        // getEncoded gives the DER bytes, which are stored Base64-encoded under the key the
        // factory reads.
        byte[] backendCert = store.getCertificate("backend").getEncoded();
        BackendServer.start();
        try {
            SdkPrefs.putString(context, null, "CustomUploadCertificate", Base64.encodeToString(backendCert, Base64.DEFAULT));
            // A 404 for the path /none still proves the handshake completed, since only the status
            // code is read.
            assertEquals(404, connect(context));

            // The replacement takes effect at once because connect builds a new factory on every
            // call.
            SdkPrefs.putString(context, null, "CustomUploadCertificate", Base64.encodeToString(otherCertificate(), Base64.DEFAULT));
            try {
                connect(context);
                fail();
            } catch (SSLHandshakeException expected) {
            }
        } finally {
            BackendServer.stop();
        }
    }

    static int connect(Context context) throws Exception {
        // Reading the response code is what opens the connection and runs the TLS handshake with
        // the supplied factory.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://config.example/none").openConnection();
        connection.setSSLSocketFactory(CertificateVerifier.createSslSocketFactory(context));
        try {
            return connection.getResponseCode();
        } finally {
            // disconnect runs whether getResponseCode returns or throws, so a failed handshake
            // leaves no connection open.
            connection.disconnect();
        }
    }

    /** A self-signed certificate of another key, not the stand-in's. */
    @SuppressWarnings("deprecation")
    static byte[] otherCertificate() throws Exception {
        // A newly generated key means this certificate differs from the backend's in key and
        // signature, while its subject matches the host name connect uses.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        org.bouncycastle.x509.X509V1CertificateGenerator gen = new org.bouncycastle.x509.X509V1CertificateGenerator();
        javax.security.auth.x500.X500Principal name = new javax.security.auth.x500.X500Principal("CN=config.example");
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        // Validity runs from one minute before now to one hour after (60000 and 3600000 ms), so a
        // handshake failure cannot come from the validity dates.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen.generate(pair.getPrivate()).getEncoded();
    }
}
