/*
 * A single-method unit of work whose execute call performs the scheduled task.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * A task that a TaskScheduler hands to TaskRunnable to run.
 */
public interface ScheduledTask {
    void execute();
}
