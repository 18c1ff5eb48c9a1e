/*
 * A process-wide flag that threads can test and set atomically.
 */
package com.tutelatechnologies.sdk.framework;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether an export pass has run in this process.
 */
public class ExportState {
    public static final AtomicBoolean hasRun = new AtomicBoolean(false);
}
