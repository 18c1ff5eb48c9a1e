/*
 * Keeps process-wide export statistics in static fields and prints them as one bracketed,
 * comma-separated list. The static initializer presets every field except errorCount to -16384;
 * errorCount keeps Java's default of 0.
 */
package app.telemetry;

import java.util.Locale;

public class ExportStats {
    public static long bytesReceived;
    public static long bytesSent;
    public static long endTime;
    public static int errorCount;
    public static long lastDuration;
    public static long lastTimestamp;
    public static long maxTime;
    public static long minTime;
    public static int pendingCount;
    public static float ratio;
    public static int retryCount;
    public static int skipCount;
    public static long startTime;
    public static int successCount;
    public static long totalTime;

    static {
        int min = -16384;
        successCount = min;
        skipCount = min;
        retryCount = min;
        ratio = -16384;
        long minLong = -16384;
        lastDuration = minLong;
        pendingCount = min;
        minTime = minLong;
        maxTime = minLong;
        totalTime = minLong;
        startTime = minLong;
        endTime = minLong;
        bytesSent = minLong;
        bytesReceived = minLong;
        lastTimestamp = minLong;
    }

    @Override
    public String toString() {
        // Reads only static fields, so every instance prints the same text; Locale.ENGLISH fixes
        // the decimal point, and %f prints ratio with six decimals, for example -16384.000000.
        return String.format(Locale.ENGLISH, "[%d,%d,%d,%f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d]", new Object[]{Integer.valueOf(successCount), Integer.valueOf(skipCount), Integer.valueOf(retryCount), Float.valueOf(ratio), Long.valueOf(lastDuration), Integer.valueOf(pendingCount), Integer.valueOf(errorCount), Long.valueOf(minTime), Long.valueOf(maxTime), Long.valueOf(totalTime), Long.valueOf(startTime), Long.valueOf(endTime), Long.valueOf(bytesSent), Long.valueOf(bytesReceived), Long.valueOf(lastTimestamp)});
    }
}
