/*
 * Holds one deployment's measured values as public mutable fields that a snapshot copies. Static
 * hooks handle the configuration: reading the stored hash from preferences, fetching the
 * configuration through DscUpdateManager, and pushing a changed one to the running services
 * through SdkController.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.DscUpdateManager;
import app.telemetry.SdkPrefs;

import java.util.List;

/**
 * The deployment's configuration: its refresh from the config server and the values a snapshot
 * (MetricsSnapshot) copies.
 */
public class DeploymentConfig {
    public boolean wifiEnabled;
    public boolean cellEnabled;
    public String carrier;
    public int signalLevel;
    public int networkType;
    public long timestampMs;
    public int pingCount;
    public String host;
    public List<String> tags;
    public int latencyMs;
    public int jitterMs;
    public int downloadKbps;
    public int uploadKbps;
    public int packetLoss;
    public int retries;
    public int errors;
    public String ipAddress;
    public String dnsServer;
    public int statusCode;

    /** The hash of the stored configuration, written by each config update; null before the first. */
    public static String getStoredHash() {
        // Reads the "dev_config_1" preference through Config.context rather than through a
        // passed-in context.
        return SdkPrefs.getDefaultString(Config.context, "dev_config_1");
    }

    /**
     * Refreshes the deployment's configuration: with download set, it is fetched again with the
     * deployment key (broadcasting the outcome as asked) before the SDK applies it.
     */
    public static void refresh(Context context, boolean download, boolean broadcast) {
        // With download false this does nothing, and broadcast is passed to
        // DscUpdateManager.refresh unchanged.
        if (download) {
            new DscUpdateManager(context).refresh(broadcast);
        }
    }

    /** Applies a changed configuration to the running SDK's parts. */
    public static void applyChanges(boolean changed) {
        // An unchanged configuration leaves the running services as they are.
        if (changed) {
            SdkController.updateServices();
        }
    }
}
