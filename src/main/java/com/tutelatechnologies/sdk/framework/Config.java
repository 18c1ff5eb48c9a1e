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

    // The collection timer's intervals (issue 10)
    public static Config instance;

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /** Ticks of the collection timer between two collections of a kind, picked in [min, max]. */
    public int throughputIntervalMin = 60;
    public int throughputIntervalMax = 120;
    public int serverResponseIntervalMin = 30;
    public int serverResponseIntervalMax = 60;
    public int passiveIntervalMin = 15;
    public int passiveIntervalMax = 30;
}
