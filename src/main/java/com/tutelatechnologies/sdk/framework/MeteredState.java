/*
 * Metered status with stored codes: 0 and 1 for readings, and -16384 and -32768 for not performed
 * and unknown.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Whether the network is metered.
 */
public enum MeteredState {
    NOT_PERFORMED(-16384),
    UNKNOWN(-32768),
    NOT_METERED(0),
    METERED(1);

    private final int value;

    MeteredState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
