/*
 * Location request priorities, each holding its numeric priority code in a public field.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Priority of location requests, with Play services' LocationRequest priority code.
 */
public enum LocationPriority {
    HIGH_ACCURACY(100),
    BALANCED_POWER_ACCURACY(102),
    LOW_POWER(104),
    NO_POWER(105);

    public final int code;

    LocationPriority(int code) {
        this.code = code;
    }
}
