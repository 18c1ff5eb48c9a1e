package com.tutelatechnologies.sdk.framework;

/**
 * What set off a recorded SDK event (TriggerEvent in the export code is this class).
 */
public enum TriggerType {
    OnEnteringForeground,
    // Location (issue 5): a new fix, fired through SdkController.fireEvent.
    LocationChange,
}
