/*
 * Static helpers around the SDK service's scheduled job. They prepare the context and executor
 * thread before a start, check readiness, stop the SDK together with its job, and ask JobScheduler
 * whether the job is pending. The two flags are plain static fields shared with the start path.
 */
package com.tutelatechnologies.sdk.framework;

import android.app.job.JobScheduler;
import android.content.Context;

import app.telemetry.MainThreadExecutor;

/**
 * The SDK service's job (JobScheduler id 11195028) and the steps around the delayed start.
 */
public class ServiceJob {
    public static final int JOB_ID = 11195028;

    /** The delayed start task has finished. */
    public static boolean delayedStartDone;
    /** What the start depends on is ready. */
    public static boolean startReady;

    /** Prepares the start: the SDK's context and its thread. */
    public static void prepareStart(Context context) {
        // Stores the application context rather than the one passed in, so Config.context never
        // holds an Activity or Service.
        Config.context = context.getApplicationContext();
        MainThreadExecutor.start();
    }

    /** Stops the SDK, its service and the service's job. */
    public static void stop(Context context) {
        // Config.context is filled only when empty, because stopParts skips every context step
        // while it is null.
        if (Config.context == null) {
            Config.context = context.getApplicationContext();
        }
        // Clears queued jobs and stops the service and its job, but resetState false leaves the
        // stored tut_sdk_state unchanged.
        SdkController.stopSdk(false, true, true, false);
    }

    /** Checks what the start depends on: the SDK's thread runs and the kill switch is off. */
    public static void checkStartReady(Context context) {
        // All three conditions must hold; a thread that was started and has since ended counts as
        // not ready.
        startReady = MainThreadExecutor.thread != null && MainThreadExecutor.thread.isAlive() && SdkChecks.isStartAllowed();
    }

    /** From API 26 the service counts as running while its job is scheduled. */
    public static boolean isScheduled(Context context, boolean ignoreInstance) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getPendingJob returns null once the job is cancelled, which stopParts does with the same
        // JOB_ID.
        return jobScheduler != null && jobScheduler.getPendingJob(JOB_ID) != null;
    }
}
