package app.telemetry;

import android.content.Context;

public class RetryPolicy {

    /** The delays between retry attempts. */
    public static final int[] retryDelaysMs = {2000, 4000};

    /**
     * Retrieves the number of current retry attempts.
     * @param context The {@link Context} to use during this method.
     * @return The number of current retry attempts.
     */
    public static int getRetryAttempts(Context context) {
        int currentRetryAttempts = 0;

        // Get the number of current retry attempts
        String currentRetriesString = SdkPrefs.getDefaultString(context, "DKRetryAttempts");

        // If the current retry attempts is null, set up the string value
        // and store it.
        if (currentRetriesString != null) {
            // A non-numeric stored value throws here to the caller.
            currentRetryAttempts = Integer.parseInt(currentRetriesString);
        } else {
            // Stores "0" on the first read, and the task that increments this key reads it back.
            SdkPrefs.putString(context, null, "DKRetryAttempts", "0");
        }
        return currentRetryAttempts;
    }
}
