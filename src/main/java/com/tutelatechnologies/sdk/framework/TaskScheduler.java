package com.tutelatechnologies.sdk.framework;

/**
 * The scheduler that hands ScheduledTasks to a TaskRunnable.
 */
public class TaskScheduler {
}
