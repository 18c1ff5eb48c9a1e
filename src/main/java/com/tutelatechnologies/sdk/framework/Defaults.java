package com.tutelatechnologies.sdk.framework;

/**
 * Holders of the SDK's marker defaults; reading them loads the defaults.
 */
public class Defaults {
    public static DefaultValues values = new DefaultValues();
    public static DefaultMarker instance = new DefaultMarker();
}
