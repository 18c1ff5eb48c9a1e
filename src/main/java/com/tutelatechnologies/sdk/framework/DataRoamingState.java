/*
 * Encodes the data and roaming pair as one int, data state first: 1 to 3 for data on, 4 to 6 for
 * data off, 7 and 8 for data unsupported; no constant has both unsupported.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Mobile data and data roaming together, each on, off or unsupported (unknown).
 */
public enum DataRoamingState {
    DATA_ON_ROAMING_ON(1),
    DATA_ON_ROAMING_OFF(2),
    DATA_ON_ROAMING_UNSUPPORTED(3),
    DATA_OFF_ROAMING_ON(4),
    DATA_OFF_ROAMING_OFF(5),
    DATA_OFF_ROAMING_UNSUPPORTED(6),
    DATA_UNSUPPORTED_ROAMING_ON(7),
    DATA_UNSUPPORTED_ROAMING_OFF(8);

    private final int value;

    DataRoamingState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
