package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.DeploymentKeyManager;

/**
 * Starts the SDK with a deployment key: the backend checks the key, and the answer comes back as
 * the "NAT_6" broadcast that SdkInitializer's dkReceiver waits for.
 */
public class o_2 {
    public static void i(String deploymentKey, Context context, boolean secure) {
        DeploymentKeyManager.startCheck(context, deploymentKey, false, secure);
    }
}
