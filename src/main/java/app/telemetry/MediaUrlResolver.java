/*
 * Turns a video test link into a media URL, by asking a remote service or by fetching the link's
 * page for this abstract class's subclasses to parse. resolveRemotely writes the payload to a temp
 * file and uploads it with the test settings as multipart form data, then takes the url field from
 * the JSON reply. retrieveVideoPayload opens a GET through createConnection and reads the body
 * through readPayload. decodeUrl, applyUrlDecoders, matchFirstGroup and isValidUrl are string
 * helpers for that parsing. All methods share the settings copied in the constructor, and
 * createConnection rewrites the cookie field.
 */
package app.telemetry;

import android.content.Context;
import android.os.Build;

import app.io.Hashes;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Holds one link plus its per-test settings; status starts as READ_EXCEPTION and only
 * resolveRemotely changes it in the shown code.
 */
public abstract class MediaUrlResolver {
    public final String videoTestLink;
    public final String userAgent;
    public final String videoTestPattern;
    /**
     * Each entry is a search/replace pair: index 0 is the text to find and index 1 its
     * replacement, so every array needs at least two elements.
     */
    public final ArrayList<String[]> urlDecoderValues;
    /**
     * Computed once when the class is initialised and used by createConnection whenever no user
     * agent was configured.
     */
    public static final String defaultUserAgent = DeviceInfo.getUserAgent();
    public String cookie;
    public com.tutelatechnologies.sdk.framework.ResolverStatus status = com.tutelatechnologies.sdk.framework.ResolverStatus.READ_EXCEPTION;

    /**
     * networkEvent and its urlDecoderValues must be non-null, since the list's size() is called
     * later; the list reference is shared, not copied, and the event's payload becomes the initial
     * cookie.
     */
    public MediaUrlResolver(String videoTestLink, NetworkEvent networkEvent) {
        this.videoTestLink = videoTestLink;
        this.userAgent = networkEvent.userAgent;
        this.urlDecoderValues = networkEvent.urlDecoderValues;
        this.videoTestPattern = networkEvent.videoTestPattern;
        this.cookie = networkEvent.payload;
    }

    /**
     * Uploads a temporary file together with the video test settings as multipart form data
     * and reads the resolved URL from the JSON response.
     *
     * @return the resolved URL, or {@code null} on failure.
     */
    public String resolveRemotely(Context context, String baseUrl, String format, String quality, String payload, String deployment) {
        // Set before any work so every early return or caught exception leaves this status behind.
        status = com.tutelatechnologies.sdk.framework.ResolverStatus.UNABLE_TO_EXTRACT_URL;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        File file = null;
        FileInputStream fileInputStream = null;
        HttpsURLConnection connection = null;
        DataOutputStream dataOutputStream = null;
        try {
            // A null payload becomes an empty string; a null file ends the call before any
            // connection is opened.
            file = NetworkUtils.createTempFile(payload == null ? "" : payload, "_temp_", context);
            if (file == null) {
                return null;
            }
            fileInputStream = new FileInputStream(file);
            // Builds base + "v1/format/quality" with the OS release as a query value;
            // Locale.ENGLISH keeps the formatting independent of the device locale.
            connection = (HttpsURLConnection) new URL(String.format(Locale.ENGLISH, "%s%s/%s/%s?os=android&osVersion=%s&sdkVersion=%s", baseUrl, "v1", format, quality, Build.VERSION.RELEASE, "11.1.3")).openConnection();
            FileUploader.configureConnection(connection);
            dataOutputStream = new DataOutputStream(connection.getOutputStream());
            FileUploader.writeFilePart(dataOutputStream, fileInputStream, "payload", "payload", file);
            FileUploader.writeFormField(dataOutputStream, "deployment", deployment);
            FileUploader.writeFormField(dataOutputStream, "deviceid", "_NOT_APPLICABLE_");
            FileUploader.writeFormField(dataOutputStream, "hash", Hashes.uploadHash(file, deployment, "_NOT_APPLICABLE_"));
            FileUploader.writeFormField(dataOutputStream, "videoTestLink", videoTestLink);
            if (userAgent != null) {
                FileUploader.writeFormField(dataOutputStream, "videoTestUserAgent", userAgent);
            }
            if (videoTestPattern != null) {
                FileUploader.writeFormField(dataOutputStream, "videoTestPattern", videoTestPattern);
            }
            // Serialises the pairs without quoting, e.g. [["a","b"],["c","d"]] becomes
            // "[[a,b],[c,d],", and the last comma is then swapped for "]" to give "[[a,b],[c,d]]".
            if (urlDecoderValues.size() > 0) {
                StringBuilder newValue = new StringBuilder("[");
                for (String[] strings : urlDecoderValues) {
                    newValue.append("[").append(strings[0]).append(",").append(strings[1]).append("],");
                }
                int commaPos = newValue.lastIndexOf(",");
                newValue.replace(commaPos, commaPos + 1, "]");
                FileUploader.writeFormField(dataOutputStream, "videoURLDecoderValues", newValue.toString());
            }
            FileUploader.writeFormField(dataOutputStream, "latitude", String.valueOf(GoogleLocationService.lastRoundedLat));
            FileUploader.writeFormField(dataOutputStream, "longitude", String.valueOf(GoogleLocationService.lastRoundedLng));
            // Closes the multipart body with the final delimiter for boundary *****; nothing may
            // be written after it.
            dataOutputStream.writeBytes("--*****--\r\n");
            // Reading the response code is what sends the request; any status other than 200
            // yields null with no body read.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            inputStreamReader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                stringBuilder.append(readLine);
            }
            String result = stringBuilder.toString();
            // The cheap substring check skips JSON parsing for replies that cannot hold the key; a
            // body that mentions url but is not valid JSON throws and is caught as a generic
            // exception.
            if (result.contains("url")) {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("url")) {
                    return jsonObject.getString("url");
                }
            }
            return null;
        } catch (IOException e) {
            Logging.logToSink(LogLevel.DEBUG.level, "TUMediaURLResolver", "IO Ex thrown while resolving link remotely1.", e);
            return null;
        } catch (Exception e) {
            Logging.logToSink(LogLevel.ERROR.level, "TUMediaURLResolver", "Ex thrown while resolving link remotely2.", e);
            return null;
        } finally {
            // Closing the BufferedReader also closes the InputStreamReader it wraps, so only one
            // of the two is closed.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                } else if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (Exception e) {
            }
            NetworkUtils.closeQuietly(fileInputStream);
            NetworkUtils.closeQuietly(dataOutputStream);
            if (connection != null) {
                try {
                    // The error stream is closed before disconnecting; then the temp file is
                    // removed, so no upload file outlives the call.
                    NetworkUtils.closeQuietly(connection.getErrorStream());
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
            try {
                if (file != null && file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Lines are joined with their line breaks dropped; a read failure is logged and gives null,
     * and so does any body shorter than 100 characters.
     */
    public final String readPayload(HttpsURLConnection connexion) {
        StringBuffer outputJson = new StringBuffer();
        BufferedReader reader = null;
        String result = null;
        try {
            try {
                InputStream inputStream = new BufferedInputStream(connexion.getInputStream());
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    outputJson.append(line);
                }
                result = outputJson.toString();
            } catch (Exception e) {
                Logging.logToSink(LogLevel.WARNING.level, "TUMediaURLResolver", "Ex while retrieving payload for media.", e);
            }
            if (result != null && result.length() >= 100) {
                return result;
            }
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e3) {
                    Logging.logToSink(LogLevel.WARNING.level, "TUMediaURLResolver", "Ex while closing inputStream.", e3);
                }
            }
        }
    }

    /**
     * Decodes %XX escapes and turns '+' into a space, e.g. "a%26b+c" becomes "a&b c"; a malformed
     * escape such as "%G1" throws and returns null.
     */
    public String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level, "TUMediaURLResolver", "Ex while decoding URL", e);
            return null;
        }
    }

    public Boolean isValidUrl(String str) {
        try {
            new URL(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns capture group 1 of the first match only; an invalid pattern or a pattern with no
     * groups throws inside the try and gives null, as does no match.
     */
    public String matchFirstGroup(String urlString, String regex) {
        if (urlString == null) {
            return null;
        }
        try {
            Matcher m = Pattern.compile(regex).matcher(urlString);
            if (m.find()) {
                return m.group(1);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The configured pairs are applied in list order, each on the output of the one before, so a
     * later pair can rewrite text an earlier pair produced.
     */
    public String applyUrlDecoders(String url) {
        if (urlDecoderValues.size() > 0) {
            String replacedUrl = url;
            for (String[] values : urlDecoderValues) {
                replacedUrl = replacedUrl.replace(values[0], values[1]);
            }
            return replacedUrl;
        }
        return url.replace("\\u0026", "&");
    }

    /**
     * Reads the payload at videoTestLink.
     *
     * @return the payload, or {@code null} if it could not be read or is shorter than 100 characters.
     */
    public String retrieveVideoPayload() {
        // Every path disconnects the connection; ordinary exceptions are logged and give null,
        // while other throwables are rethrown after disconnecting.
        String result = null;
        HttpsURLConnection connection = null;
        try {
            connection = createConnection();
            if (connection == null) {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception e) {
                    }
                }
                return null;
            }
            result = readPayload(connection);
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e2) {
                }
            }
        } catch (Exception e3) {
            Logging.logToSink(LogLevel.ERROR.level, "TUMediaURLResolver", "Ex thrown while retrieving video payload.", e3);
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e4) {
                }
            }
        } catch (Throwable th) {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e5) {
                }
            }
            throw th;
        }
        return result;
    }

    /**
     * Create the GET connection for reading the link to video. The configured user agent (or the default one)
     * is set, and the cookie is added if present.
     *
     * @return {@code null} on failure, a valid HttpsURLConnection on success.
     */
    public HttpsURLConnection createConnection() {
        // A local copy so the fallback to the default agent does not change the field.
        String userAgent = this.userAgent;
        if (userAgent == null) {
            userAgent = defaultUserAgent;
        }
        try {
            URL url = new URL(videoTestLink);
            // Opening does not connect yet; a link that is not https fails the cast, which is
            // caught and gives null.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            if (cookie != null) {
                Random generator = new Random();
                int randomNum = generator.nextInt(1000);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                // Replaces the literal markers \date\ with today's date as yyyyMMdd and \rand\
                // with a number from 0 to 999, e.g. 20240131 and 417; the result is stored back
                // into cookie, so later calls send the same values.
                cookie = cookie.replaceAll("\\\\date\\\\", dateFormat.format(new Date()))
                        .replaceAll("\\\\rand\\\\", String.valueOf(randomNum));
                connection.setRequestProperty("Cookie", cookie);
            }
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            return connection;
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level, "TUMediaURLResolver", "Ex thrown while constructing connection - Video.", e);
            return null;
        }
    }
}
