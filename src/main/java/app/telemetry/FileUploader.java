/*
 * Builds and sends a multipart/form-data POST over HTTPS. uploadFile opens the connection and has
 * configureConnection set the method and headers. writeFilePart then streams the file and
 * writeFormField adds each text field, each part opened by "--" plus BOUNDARY, and uploadFile
 * writes the closing delimiter last. The helpers only write to the stream they are given, while
 * uploadFile owns the connection, the streams and the order of parts, and closes them all whatever
 * the outcome.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Multipart form uploads over HTTPS. Parts are separated by the boundary "*****"; the caller ends
 * the body with "--*****--".
 */
public final class FileUploader {
    /**
     * The same value goes into the Content-Type header and every part delimiter, so it is the one
     * place to change it.
     */
    public static final String BOUNDARY = "*****";

    /** Sets up a multipart POST that writes a body and reads the answer. */
    public static void configureConnection(HttpsURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        // The boundary named here must equal the one written before each part, or the server
        // cannot split the body.
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
    }

    /** Writes the file's bytes as the part {@code name}, sent under {@code filename}. */
    public static void writeFilePart(DataOutputStream out, FileInputStream in, String name, String filename, File file) throws IOException {
        out.writeBytes("--" + BOUNDARY + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\";filename=\"" + filename + "\"\r\n");
        // The length comes from the File itself, not from the bytes later read. The blank line
        // ends the part's headers.
        out.writeBytes("Content-Length: " + file.length() + "\r\n\r\n");
        byte[] buffer = new byte[8192];
        int read;
        // Copies in 8192-byte chunks until read returns -1, so a 20000-byte file takes writes of
        // 8192, 8192 and 3616 bytes. The input stream is left open for the caller.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.writeBytes("\r\n");
    }

    /** Writes one text field, UTF-8 encoded. */
    public static void writeFormField(DataOutputStream out, String name, String value) throws IOException {
        out.writeBytes("--" + BOUNDARY + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        // String.valueOf turns a null value into the text "null" rather than throwing. The value
        // goes out as UTF-8 bytes through write, while the header lines use writeBytes.
        out.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }

    /**
     * Uploads a zip as the form's file part "payload" with the fields "name" (the table or the SDK)
     * and "deployment". A database export goes to the url given, with the SDK's deployment key; a
     * log export (log set) goes to Config.logUploadUrl with the deployment key given. True when the
     * backend answers 200.
     */
    public static boolean uploadFile(Context context, String target, String name, File file, boolean log) {
        HttpsURLConnection connection = null;
        FileInputStream in = null;
        DataOutputStream out = null;
        try {
            // With log set, the URL is Config.logUploadUrl and target is reused below as the
            // deployment field; otherwise target is the URL itself.
            connection = (HttpsURLConnection) new URL(log ? Config.logUploadUrl : target).openConnection();
            configureConnection(connection);
            in = new FileInputStream(file);
            out = new DataOutputStream(connection.getOutputStream());
            writeFilePart(out, in, "payload", file.getName(), file);
            writeFormField(out, "name", name);
            writeFormField(out, "deployment", log ? target : Config.deploymentKey);
            // The closing delimiter, with its trailing "--", must come after the last part and
            // before the response is read.
            out.writeBytes("--" + BOUNDARY + "--\r\n");
            out.flush();
            // getResponseCode sends the request if it has not gone yet and waits for the status.
            // Any code other than 200, including other 2xx codes, counts as failure.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            DebugLog.logWarning("TUFileUploader", "Upload of " + file.getName() + " failed: " + e);
            return false;
        } finally {
            NetworkUtils.closeQuietly(out);
            NetworkUtils.closeQuietly(in);
            // connection is still null when opening the URL failed, so it is checked before
            // disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
