/*
 * Fetches a URL with HttpURLConnection and packs the status, case-insensitive headers, body bytes
 * and server date in seconds into a DownloadResponse. The body comes from the error stream for 4xx
 * and 5xx codes and from the input stream otherwise. Any failure is logged and yields null.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.DownloadResponse;
import com.tutelatechnologies.sdk.framework.LogLevel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpDownloader {
    public static HttpDownloader instance;

    /**
     * Tests the first character of the decimal text: 404 and 503 give true, 200 and 302 false, and
     * -1 false.
     */
    public final boolean isErrorCode(int code) {
        String valueOf = "" + code;
        return valueOf.startsWith("4") || valueOf.startsWith("5");
    }

    public DownloadResponse download(URL url) {
        DownloadResponse response = null;
        if (url == null) {
            return null;
        }
        HttpURLConnection httpURLConnection = null;
        try {
            URLConnection openConnection = url.openConnection();
            if (!(openConnection instanceof HttpURLConnection)) {
                return null;
            }
            httpURLConnection = (HttpURLConnection) openConnection;
            int responseCode = httpURLConnection.getResponseCode();
            // Header names match in any case, as Android's HttpURLConnection gives them (the JVM's does not).
            Map<String, List<String>> headerFields = new TreeMap<>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
            // getHeaderFields holds the status line under a null key; the nullsFirst comparator
            // lets the TreeMap take it, where CASE_INSENSITIVE_ORDER alone would throw
            // NullPointerException.
            headerFields.putAll(httpURLConnection.getHeaderFields());
            int contentLength = httpURLConnection.getContentLength();
            InputStream inputStream = isErrorCode(responseCode) ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream();
            // An error status without a body has no error stream: it is read as an empty body.
            if (inputStream == null) inputStream = new ByteArrayInputStream(new byte[0]);
            byte[] readBytes = StreamUtils.readBytes(inputStream, contentLength);
            inputStream.close();
            // getDate is milliseconds since the epoch, or 0 without a Date header; dividing by
            // 1000 gives seconds, e.g. 1500 becomes 1.
            response = new DownloadResponse(responseCode, headerFields, readBytes, httpURLConnection.getDate() / 1000L);
        } catch (Exception e) {
            // Any exception, including one while reading, leaves response null.
            Logging.logToSink(LogLevel.DEBUG.level, "TUDSCDownloader", "Exception: " + e.getMessage(), e);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return response;
    }
}
