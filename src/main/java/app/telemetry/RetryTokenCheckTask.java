package app.telemetry;

import android.content.Context;

/**
 * Shares the "DKRetryAttempts" counter with RetryPolicy.getRetryAttempts.
 */
public class RetryTokenCheckTask implements Runnable {

    /** The {@link AppSettings} to use during this task. */
    public final AppSettings params;

    public RetryTokenCheckTask(AppSettings params) {
        this.params = params;
    }

    @Override
    public void run() {
        try {
            Context context = params.context;

            int currentRetryAttempts = 0;

            // Get the number of current retry attempts
            String currentRetriesString = SdkPrefs.getDefaultString(context, "DKRetryAttempts");

            // If a value is stored, parse it.
            if (currentRetriesString != null) {
                currentRetryAttempts = Integer.parseInt(currentRetriesString);
            }

            // Increment the number of retry attempts
            ++currentRetryAttempts;

            // Carry back over to a String
            currentRetriesString = String.valueOf(currentRetryAttempts);
            // The count is stored before the check starts, so it includes this attempt even if
            // startCheck throws.
            SdkPrefs.putString(context, null, "DKRetryAttempts", currentRetriesString);

            // Retry the token check
            DeploymentKeyManager.startCheck(params.context, params.projectId,
                    params.debugMode, params.secure);


        } catch (Exception e) {
            // Every exception is logged and swallowed. A bad stored count stops both the increment
            // and the check.
            DebugLog.logThrowable("TNAT_SDK_Token_Check", e.getMessage(), e);
        }
    }
}
