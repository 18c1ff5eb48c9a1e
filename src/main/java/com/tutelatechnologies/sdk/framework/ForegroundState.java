package com.tutelatechnologies.sdk.framework;

/**
 * Whether the host app is in the foreground.
 */
public enum ForegroundState {
    UNKNOWN(0),
    FOREGROUND(1),
    BACKGROUND(2);

    private final int value;

    ForegroundState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
