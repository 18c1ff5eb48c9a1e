/*
 * Maps a cell's connection status code to a constant carrying its reported int.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * A cell's CellInfo.CONNECTION_* status.
 */
public enum ConnectionStatus {
    NOT_PERFORMED(-16384),
    ERROR(-32768),
    NONE(0),
    PRIMARY_SERVING(1),
    SECONDARY_SERVING(2),
    UNKNOWN(3);

    private final int value;

    ConnectionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** CellInfo.CONNECTION_NONE 0, PRIMARY_SERVING 1, SECONDARY_SERVING 2; else UNKNOWN. */
    public static ConnectionStatus fromValue(int status) {
        // Any other code, including 3 and the negative markers, maps to UNKNOWN, so fromValue
        // never returns ERROR or NOT_PERFORMED.
        switch (status) {
            case 0:
                return NONE;
            case 1:
                return PRIMARY_SERVING;
            case 2:
                return SECONDARY_SERVING;
            default:
                return UNKNOWN;
        }
    }
}
