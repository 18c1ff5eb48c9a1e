/*
 * Appends the exception's message to the caller's builder, changing it, and logs the whole text at
 * error level.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;

public final class ErrorLogHelper {
    public static void logWithMessage(Exception exception, StringBuilder errMsg, String TAG) {
        errMsg.append(exception.getMessage());
        DebugLog.logAtLevel(LogLevel.ERROR.level, TAG, errMsg.toString(), null);
    }
}
