/*
 * Gives each data-allowed outcome its reported int, with negative markers for a check that failed
 * or was skipped.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Whether mobile data is allowed (TelephonyManager.isDataConnectionAllowed).
 */
public enum DataAllowedState {
    NOT_PERFORMED(-16384),
    ERROR(-32768),
    NOT_ALLOWED(0),
    ALLOWED(1);

    private final int value;

    DataAllowedState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
