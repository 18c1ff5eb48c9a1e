package app.telemetry;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Multipart form uploads over HTTPS. Parts are separated by the boundary "*****"; the caller ends
 * the body with "--*****--".
 */
public final class FileUploader {
    public static final String BOUNDARY = "*****";

    /** Sets up a multipart POST that writes a body and reads the answer. */
    public static void configureConnection(HttpsURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
    }

    /** Writes the file's bytes as the part {@code name}, sent under {@code filename}. */
    public static void writeFilePart(DataOutputStream out, FileInputStream in, String name, String filename, File file) throws IOException {
        out.writeBytes("--" + BOUNDARY + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\";filename=\"" + filename + "\"\r\n");
        out.writeBytes("Content-Length: " + file.length() + "\r\n\r\n");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.writeBytes("\r\n");
    }

    /** Writes one text field, UTF-8 encoded. */
    public static void writeFormField(DataOutputStream out, String name, String value) throws IOException {
        out.writeBytes("--" + BOUNDARY + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }
}
