package app.telemetry;

public final class ErrorLogHelper {
    /**
     * Appends to errMsg in place, so the caller's builder is changed.
     */
    public static void logWithMessage(Exception exception, StringBuilder errMsg, String TAG) {
        errMsg.append(exception.getMessage());
        DebugLog.logError(TAG, errMsg.toString());
    }
}
