/*
 * App foreground state with stable integer codes for storage.
 */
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

    // Log lines: the app state a line was written in
    public static ForegroundState fromState(int value) {
        // Codes other than 0, 1 and 2 fall back to UNKNOWN, for example fromState(7).
        for (ForegroundState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }

    public String getLabel() {
        // Returns the constant's name, such as "BACKGROUND".
        return name();
    }
}
