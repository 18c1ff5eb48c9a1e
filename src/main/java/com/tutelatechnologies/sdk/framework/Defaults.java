package com.tutelatechnologies.sdk.framework;

/**
 * Holders of the SDK's marker defaults; reading them loads the defaults.
 */
public class Defaults {
    public static DefaultMarker instance = new DefaultMarker();
    public static DefaultValues values = new DefaultValues();

    // ThrottlingHistoricals (issue 8)
    // Telephony (issue 4): the marker the telephony readers read.
    public static DefaultMarker marker = instance;
}
