package com.tutelatechnologies.sdk.framework;

import app.error.SdkException;

/**
 * The SDK's control: its start, stop and the events it schedules. SdkManager is this class.
 */
public class SdkController {
    // Logging, kill switch and crash guard (issue 3)

    /**
     * Installs the log sink that DebugLog writes to (DebugLog.sink). Staged: the SDK's log sink
     * (LogExporter) is installed here when the SDK's start and the log export land.
     */
    public static void initialize() {
    }

    /**
     * Stops the SDK. (false, true, true, true) is the full stop that CrashHandler and
     * SessionUpdateTask ask for; the SDK's start and stop give the flags their parts.
     */
    public static void stopSdk(boolean restart, boolean clearJobs, boolean stopService, boolean resetState) {
        NetworkUtils.sdkRunning = false;
    }

    /** Disables the SDK after the kill switch tripped: a full stop. */
    public static void disable(boolean restart, boolean stopService) throws SdkException {
        stopSdk(false, true, true, true);
    }

    /** A database error found while logging goes to the database recovery (staged for it). */
    public static void handleDbError(MultipartWriter kind) {
    }

    // Triggers (issue 5)

    /** Fires a trigger: the event bus's listeners get it and start the work it calls for. */
    public static void fireEvent(TriggerType trigger, long time) {
        EventDispatcher.post(trigger);
    }
}
