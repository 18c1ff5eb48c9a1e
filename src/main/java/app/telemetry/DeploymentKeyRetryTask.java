/*
 * Runnable that counts one more deployment-key retry in a stored preference and then asks
 * DeploymentKeyManager to register the app again, using the context, API key and endpoint from the
 * AppSettings it holds. Every failure is caught and logged, so the task never throws to whatever
 * runs it.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.LogLevel;

import java.util.Objects;

/**
 * Increments the stored retry count for getting the deployment key and then requests
 * the key again via {@link DeploymentKeyManager#registerApp(Context, String, String)}.
 */
public class DeploymentKeyRetryTask implements Runnable {

    public final SdkInitializer retryCoordinator;
    public final AppSettings keyRequest;

    public DeploymentKeyRetryTask(SdkInitializer retryCoordinator,
                           AppSettings keyRequest) {
        this.retryCoordinator = retryCoordinator;
        this.keyRequest = keyRequest;
    }

    @Override
    public void run() {
        try {
            SdkInitializer coordinator = this.retryCoordinator;
            Context context = this.keyRequest.context;
            // A null coordinator throws here, before the counter is touched, so that run neither
            // counts as an attempt nor re-registers.
            Objects.requireNonNull(coordinator);
            String storedAttempts = SdkPrefs.getDefaultString(context, "GetDKFromKeyRetryAttempts");
            int attempts;
            if (storedAttempts != null) {
                // The count is stored as a string. A non-numeric stored value makes parseInt
                // throw, and then nothing is written or re-requested. No stored value counts as 0,
                // so the first run stores "1".
                attempts = Integer.parseInt(storedAttempts);
            } else {
                attempts = 0;
            }
            attempts++;
            SdkPrefs.putString(context, null, "GetDKFromKeyRetryAttempts", String.valueOf(attempts));
            AppSettings request = this.keyRequest;
            String endpoint = request.endpoint;
            // Both branches make the same call; a null endpoint is passed through as null.
            if (endpoint != null) {
                DeploymentKeyManager.registerApp(request.context, request.apiKey, endpoint);
            } else {
                DeploymentKeyManager.registerApp(request.context, request.apiKey, null);
            }
        } catch (Exception e) {
            // Any exception, from parsing, storage or registration, ends up here and is only
            // logged.
            String tag = SdkInitializer.tag;
            Logging.logToSink(LogLevel.WARNING.level, tag, "Deployment key retry failed: " + e.getMessage(), e);
        }
    }
}
