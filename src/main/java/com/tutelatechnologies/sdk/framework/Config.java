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
}
