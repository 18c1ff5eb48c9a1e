/*
 * Static start-up checks: whether this process holds one permission or any of several, whether the
 * kill switch blocks the start, and the write of the started state to preferences.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import app.telemetry.DebugLog;
import app.telemetry.PrefsStore;

/**
 * Checks of the SDK's initialization: permissions held, and the gate that lets the SDK start.
 */
public class SdkChecks {
    /** True when the permission is granted to this app. */
    public static boolean hasPermission(Context context, String permission) {
        // Checks against this process's own pid and uid, so the result reflects what the running
        // app itself holds.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when any of the permissions is granted. */
    public static boolean hasAnyPermission(Context context, String[] permissions) {
        // Stops at the first granted permission; an empty array returns false.
        for (String permission : permissions) {
            if (hasPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }

    /** The SDK may start unless the logging kill switch has disabled it. */
    public static boolean isStartAllowed() {
        return !DebugLog.killSwitch;
    }

    /** Records whether the SDK's service came up; one that did not leaves the SDK not started. */
    public static void recordServiceStarted(Context context, boolean running) {
        // Writes the same tut_sdk_state key and STARTED/NOT_STARTED values that SdkLauncher.start
        // and SdkController.stopParts use.
        PrefsStore.setStringPref(context, "tut_sdk_state", running ? "STARTED" : "NOT_STARTED");
    }
}
