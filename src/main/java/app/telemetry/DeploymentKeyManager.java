/*
 * Handles backend registration and checking of the deployment key. Each request runs as a task on
 * RequestQueue and reports its result as a broadcast through BroadcastDispatcher. registerApp and
 * startCheck both send their JSON through post, which also fills the shared errorCodes. startCheck
 * also records the outcome in SdkPrefs and ServiceState.configured, and hands an unreached backend
 * to RetryTokenCheckTask on the main-thread executor, counting attempts through RetryPolicy.
 * isExpired reads the flag that startCheck stores.
 */
package app.telemetry;

import android.content.Context;
import android.content.Intent;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.ServiceState;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Exchanges the API key for a deployment key, and checks the deployment key, with the backend at
 * RemoteConfig's registration and token-check URLs (JSON over HTTPS, on the SDK's network queue).
 * The answers go out as the in-process broadcasts the SDK waits for: "tusdk_14" carrying an
 * AppSettings in "tusdk_15" for a registration, "NAT_6" carrying "NAT_7" for a check.
 */
public class DeploymentKeyManager {
    /** The backend's error for the last failed request; "" when none. */
    public static String errorCodes = "";

    /**
     * Asks the backend for a deployment key. The answer's AppSettings is enabled with the key in
     * projectId, or not enabled when the key was refused or the backend was not reached; endpoint
     * carries the third argument on to a retry.
     */
    public static void registerApp(final Context context, final String apiKey, final String endpoint) {
        RequestQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                // Built as not enabled and with a null key, so every path that finds no key,
                // including an exception, broadcasts a disabled settings object.
                AppSettings settings = new AppSettings(context, null, apiKey, false, endpoint, true);
                try {
                    JSONObject request = new JSONObject().put("apiKey", apiKey).put("packageName", context.getPackageName());
                    JSONObject answer = post(RemoteConfig.getInstance(context).getRegistrationUrl(), request);
                    // optString gives "" when the answer has no deploymentKey, and that is treated
                    // as a refusal; a 4xx body without the key counts the same way.
                    String deploymentKey = answer.optString("deploymentKey", "");
                    if (!deploymentKey.isEmpty()) {
                        settings.projectId = deploymentKey;
                        settings.setEnabled(true);
                    } else {
                        // A refused API key blocks initialization for the next 48 h.
                        SdkPrefs.saveLastFailTime(context, String.valueOf(System.currentTimeMillis()));
                    }
                } catch (Exception e) {
                    // Only exceptions reach here, so an unreached backend records no fail time;
                    // String.valueOf stores "null" when the message is null.
                    errorCodes = String.valueOf(e.getMessage());
                    Logging.logToSink(LogLevel.WARNING.level, "TUDeploymentKeyManager", "Registration failed: " + errorCodes, e);
                }
                // Sent on every path, success or failure, so the waiting side always gets an
                // answer.
                Intent intent = new Intent("tusdk_14");
                intent.putExtra("tusdk_15", settings);
                BroadcastDispatcher.getInstance(context).sendBroadcast(intent);
            }
        }, "TUDeploymentKeyRegistration");
    }

    /**
     * Checks the deployment key with the backend and answers with "NAT_6": "NAT_7" is true for a
     * valid key. An unreached backend is asked again after RetryPolicy's delays, then the answer
     * is false.
     */
    public static void startCheck(final Context context, final String deploymentKey, final boolean debugMode, final boolean secure) {
        RequestQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                boolean valid;
                try {
                    JSONObject request = new JSONObject().put("deploymentKey", deploymentKey).put("packageName", context.getPackageName());
                    // A missing valid field counts as false, as does a 4xx body without it.
                    valid = post(RemoteConfig.getInstance(context).getDeploymentCheckUrl(), request).optBoolean("valid", false);
                    // Stored as the text "true" or "false", which isExpired compares with "true".
                    SdkPrefs.putString(context, null, "DKExpired", String.valueOf(!valid));
                    // ServiceState here is the SDK's imported class, not android.telephony's.
                    ServiceState.configured = valid;
                } catch (Exception e) {
                    errorCodes = String.valueOf(e.getMessage());
                    // For example, with three delays the attempts 0, 1 and 2 schedule a retry
                    // after retryDelaysMs[0], [1] or [2]; at 3 the answer becomes false.
                    int attempts = RetryPolicy.getRetryAttempts(context);
                    if (attempts < RetryPolicy.retryDelaysMs.length) {
                        AppSettings retry = new AppSettings(context, deploymentKey, null, debugMode, null, secure);
                        MainThreadExecutor.schedule(new RetryTokenCheckTask(retry), RetryPolicy.retryDelaysMs[attempts]);
                        // Returning here skips both the reset and the broadcast, so the caller
                        // hears nothing until a retry finishes.
                        return;
                    }
                    valid = false;
                }
                // The attempt count is reset after any final answer: valid, invalid or out of
                // retries.
                SdkPrefs.putString(context, null, "DKRetryAttempts", "0");
                Intent intent = new Intent("NAT_6");
                intent.putExtra("NAT_7", valid);
                BroadcastDispatcher.getInstance(context).sendBroadcast(intent);
            }
        }, "TUDeploymentKeyCheck");
    }

    /** True when the backend's last check refused the stored deployment key. */
    public static boolean isExpired(Context context) {
        return "true".equals(SdkPrefs.getDefaultString(context, "DKExpired"));
    }

    /**
     * Posts the JSON and returns the JSON answer: 2xx and 4xx carry the backend's answer (for a
     * 4xx its error goes to errorCodes); anything else throws.
     */
    static JSONObject post(String url, JSONObject body) throws Exception {
        // openConnection doesn't connect yet; the connection is made when the body is written.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect and read each wait 15 s, so a stalled backend fails as an IOException in the
            // callers' catch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For example, 503 throws here, while 404 goes on to be parsed from the error stream.
            if (status < 200 || status >= 500) {
                throw new IOException("HTTP " + status);
            }
            // A 4xx body has to come from the error stream, because getInputStream throws for
            // those codes.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                // A body that isn't JSON makes the constructor throw, and the callers treat that
                // like an unreached backend.
                JSONObject answer = new JSONObject(new String(StreamUtils.readBytes(in, -1), StandardCharsets.UTF_8));
                if (status >= 400) {
                    // optString gives "" when the body has no error field, so a 403 without one
                    // stores "403 ".
                    errorCodes = status + " " + answer.optString("error");
                }
                return answer;
            }
        } finally {
            // Disconnecting in finally releases the connection on the throwing paths as well.
            connection.disconnect();
        }
    }
}
