package com.tutelatechnologies.sdk.framework;

/**
 * What set off a piece of the SDK's work; fired through SdkController.fireEvent. TriggerEvent is
 * this enum.
 */
public enum TriggerType {
    // Location (issue 5)
    LocationChange,
}
