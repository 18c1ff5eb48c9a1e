/*
 * Holds process-wide SDK switches as static fields. Only backgroundLocationMode has a setter,
 * which maps a boolean to 1 or 2.
 */
package app.telemetry;

public class SdkFlags {
    public static boolean isDebug;
    public static boolean isSdkStarted;
    public static boolean isLoggingEnabled;
    public static int backgroundLocationMode;
    public static boolean isTriggerRegistered;

    /**
     * backgroundLocationMode is 1 when background location is allowed and 2 otherwise.
     */
    public static void setBackgroundLocation(boolean allowed) {
        backgroundLocationMode = allowed ? 1 : 2;
    }
}
