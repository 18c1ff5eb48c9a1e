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

    // Remote config refresh (issue 9): the settings instance
    public static final Config settings = new Config();
    /** The largest difference, in seconds, accepted between this device's clock and a config server's Date. */
    public long timeValidationWindow = 300;

    public static Config getSettings() {
        return settings;
    }
}
