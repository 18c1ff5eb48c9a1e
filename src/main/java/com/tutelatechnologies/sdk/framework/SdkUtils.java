package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.ExportFlags;

/**
 * Checks of what the SDK may collect.
 */
public class SdkUtils {
    /** Location is restricted in the background unless background location is allowed (ExportFlags.mode 1) and background collection is on. */
    public static boolean hasBackgroundLocationRestriction(Context context) {
        return ExportFlags.mode != 1 || !Config.getInstance().backgroundCollectionEnabled;
    }
}
