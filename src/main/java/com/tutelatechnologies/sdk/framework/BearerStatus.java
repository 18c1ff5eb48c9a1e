/*
 * Pairs each bearer state with the int reported for it; NOT_PERFORMED and ERROR are negative
 * markers for a reading skipped or failed.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * NR bearer of a 5G cell: none, FR1 (sub-6 GHz) or FR2 (mmWave).
 */
public enum BearerStatus {
    NOT_PERFORMED(-16384),
    ERROR(-32768),
    NONE(0),
    FREQUENCY_RANGE_1(1),
    FREQUENCY_RANGE_2(2),
    UNKNOWN(3);

    private final int value;

    BearerStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
