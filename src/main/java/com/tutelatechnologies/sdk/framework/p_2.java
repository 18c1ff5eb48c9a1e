package com.tutelatechnologies.sdk.framework;

/**
 * Names shared with other copies of the SDK.
 */
public class p_2 {
    /** Part of the class name of the older SDK's service: its package, probed by SdkInitializer. */
    public static String h = "com.tutelatechnologies.nat.sdk";
}
