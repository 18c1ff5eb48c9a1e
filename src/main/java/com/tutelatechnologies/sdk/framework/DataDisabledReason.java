/*
 * Each reason carries two ints, its reason code and a reported value one higher, so USER is reason
 * 0 but value 1.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Reasons mobile data can be disabled for; the reason code is TelephonyManager's
 * DATA_ENABLED_REASON_* value.
 */
public enum DataDisabledReason {
    DATA_DISABLED_REASON_USER(0, 1),
    DATA_DISABLED_REASON_POLICY(1, 2),
    DATA_DISABLED_REASON_CARRIER(2, 3),
    DATA_DISABLED_REASON_THERMAL(3, 4);

    private final int reasonCode;
    private final int value;

    DataDisabledReason(int reasonCode, int value) {
        this.reasonCode = reasonCode;
        this.value = value;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public int getValue() {
        return value;
    }
}
