/*
 * Gives each bucket its reported int; UNKNOWN is 0, and the two negative markers stand for a
 * failed reading or one never attempted.
 */
package com.tutelatechnologies.sdk.framework;

/** Reported app standby buckets (UsageStatsManager, API 28+), with the markers for no reading. */
public enum BucketStatus {
    ACTIVE(1),
    WORKING_SET(2),
    FREQUENT(3),
    RARE(4),
    RESTRICTED(5),
    UNKNOWN(0),
    ERROR(-32768),
    NOT_PERFORMED(-16384);

    private final int value;

    BucketStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
