/*
 * Maps four SDK log levels to Android log priorities and tests raw priorities against them.
 */
package com.tutelatechnologies.sdk.framework;

import android.util.Log;

/**
 * The SDK's log levels. Each carries its Android log priority in {@code level}, the one value
 * that the sinks and the kill switch read.
 */
public enum LogLevel {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARNING(Log.WARN),
    ERROR(Log.ERROR);

    public final int level;

    LogLevel(int level) {
        this.level = level;
    }

    /** Errors are the levels counted toward the daily kill-switch limit. */
    public static boolean isErrorLevel(int level) {
        // Compares raw priorities, so Log.ASSERT (7) also counts as an error.
        return level >= ERROR.level;
    }

    public static boolean isWarningOrError(int level) {
        // Example: Log.WARN (5) passes and Log.INFO (4) does not.
        return level >= WARNING.level;
    }
}
