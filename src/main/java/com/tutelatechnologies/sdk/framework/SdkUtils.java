/*
 * A single static check that combines the background location mode from SdkFlags with the config's
 * background collection switch.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.SdkFlags;

/**
 * Checks of what the SDK may collect.
 */
public class SdkUtils {
    /** Location is restricted in the background unless background location is allowed (SdkFlags.backgroundLocationMode 1) and background collection is on. */
    public static boolean hasBackgroundLocationRestriction(Context context) {
        // Mode 1 with collection on gives false; mode 0, or collection off, gives true. The
        // context argument is not read.
        return SdkFlags.backgroundLocationMode != 1 || !Config.getInstance().backgroundCollectionEnabled;
    }
}
