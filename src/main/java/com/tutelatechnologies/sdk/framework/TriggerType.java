/*
 * Constants carry no data, so each is known only by its name and position; reordering changes
 * ordinal() and renaming changes name().
 */
package com.tutelatechnologies.sdk.framework;

/**
 * What set off a recorded SDK event (TriggerEvent in the export code is this class).
 */
public enum TriggerType {
    OnEnteringForeground,
    // Connection records and export
    ConnectionEnd,
    OnStart,
    OnServiceStart,
    OnArchive,
    OnExport,
    ConnectionChange,
    // Location: a new fix, fired through SdkController.fireEvent.
    LocationChange,
}
