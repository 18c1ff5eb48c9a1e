/*
 * Enum of resolution outcomes, each carrying the int stored in its place; the two negative values
 * mark "not performed" and "error".
 */
package com.tutelatechnologies.sdk.framework;

/** Outcome of a media URL resolution or a test record, stored as its int value. */
public enum ResolverStatus {
    NOT_PERFORMED(-16384),
    ERROR(-32768),
    READ_EXCEPTION(1),
    UNABLE_TO_EXTRACT_URL(2);

    private final int value;

    ResolverStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
