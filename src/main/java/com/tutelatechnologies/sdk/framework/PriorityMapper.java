/*
 * Looks up a LocationPriority by its integer code with a linear scan over the enum, and falls back
 * to balanced power accuracy when no code matches.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Maps the config's location priority code to a LocationPriority.
 */
public class PriorityMapper {
    /** The priority with that code; BALANCED_POWER_ACCURACY for any other code. */
    public static LocationPriority fromCode(int code) {
        // The first constant whose code equals the argument wins, so any unmatched code, including
        // a negative one, reaches the fallback below.
        for (LocationPriority priority : LocationPriority.values()) {
            if (priority.code == code) {
                return priority;
            }
        }
        return LocationPriority.BALANCED_POWER_ACCURACY;
    }
}
