/*
 * Exposes the Config singleton through one static field, taken once when the class loads.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The SDK's global state, under the name the export job reads it by.
 */
public class SdkGlobals {
    public static final Config state = Config.getInstance();
}
