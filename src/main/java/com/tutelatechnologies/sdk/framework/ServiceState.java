/*
 * Holds two static flags for the service's start path and rebuilds configured from stored
 * preferences.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.SdkPrefs;

/**
 * Whether the SDK's service may start the SDK: a deployment key that passed the backend's check.
 */
public class ServiceState {
    /** The deployment key passed the token check, so the service's start task starts the SDK. */
    public static boolean configured;
    /** The service's start task has run. */
    public static boolean startHandled;

    /** Restores configured from the stored key and the last check's answer (a fresh process). */
    public static void initialize(Context context) {
        String deploymentKey = SdkPrefs.getLastKnownDkKey(context);
        // Needs a non-empty stored key and DKExpired stored as exactly the string "false"; a
        // missing value or any other text leaves configured false.
        configured = deploymentKey != null && !deploymentKey.isEmpty() && "false".equals(SdkPrefs.getDefaultString(context, "DKExpired"));
    }
}
