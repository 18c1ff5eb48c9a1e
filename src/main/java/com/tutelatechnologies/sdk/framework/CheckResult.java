/*
 * Gives each outcome its int: YES 1, NO 0, and negative markers for a failed or skipped check.
 */
package com.tutelatechnologies.sdk.framework;

/** Result codes of a yes/no device check. */
public enum CheckResult {
    NOT_PERFORMED(-16384),
    ERROR(-32768),
    YES(1),
    NO(0);

    private final int value;

    CheckResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
