package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import app.telemetry.DscUpdateManager;
import app.telemetry.SdkPrefs;

import java.util.List;

/**
 * The deployment's configuration: its refresh from the config server and the values a snapshot
 * (MetricsSnapshot) copies.
 */
public class w1_2 {
    public boolean h0;
    public boolean i0;
    public String j0;
    public int k0;
    public int l0;
    public long m0;
    public int n0;
    public String o0;
    public List<String> p0;
    public int q0;
    public int r0;
    public int s0;
    public int t0;
    public int u0;
    public int v0;
    public int w0;
    public String x0;
    public String y0;
    public int z0;

    /** The hash of the stored configuration, written by each config update; null before the first. */
    public static String l() {
        return SdkPrefs.getDefaultString(Config.context, "dev_config_1");
    }

    /**
     * Refreshes the deployment's configuration: with download set, it is fetched again with the
     * deployment key (broadcasting the outcome as asked) before the SDK applies it.
     */
    public static void b(Context context, boolean download, boolean broadcast) {
        if (download) {
            new DscUpdateManager(context).refresh(broadcast);
        }
    }

    /** Applies a changed configuration to the running SDK's parts. */
    public static void a(boolean changed) {
        if (changed) {
            SdkController.updateServices();
        }
    }
}
