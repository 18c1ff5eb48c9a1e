package com.tutelatechnologies.sdk.framework;

import android.content.Context;

/**
 * The SDK's global state. The SDK's start sets the context and switches logging on.
 */
public class Config {
    // Logging and preferences (issue 3)
    public static Context context;
    public static boolean loggingEnabled;
    public static boolean archivingInProgress;

    // Device id and throughput history settings (issue 8)
    public static Config instance;
    /** Whether the device id is made and rotated; off, the id is a fixed marker. */
    public boolean resetDeviceId = true;
    /** Throughput history: records returned, days kept, and the rounding steps (0: no rounding). */
    public int maxRecords = 7;
    public int historicalDays = 30;
    public long dltpStep;
    public long transBytesStep;
    public long timeStampStep;

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }
}
