/*
 * The export events that ExportHelper.recordEvent can be given.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The events of an export pass that are recorded.
 */
public enum ExportEvent {
    ExportStart
}
