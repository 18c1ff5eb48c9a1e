package com.tutelatechnologies.sdk.framework;

/**
 * Names shared with other copies of the SDK.
 */
public class LegacySdk {
    /** Part of the class name of the older SDK's service: its package, probed by SdkInitializer. */
    public static String servicePackage = "com.tutelatechnologies.nat.sdk";
}
