package com.tutelatechnologies.sdk.framework;

import android.app.job.JobScheduler;
import android.content.Context;

import app.telemetry.MainThreadExecutor;

/**
 * The SDK service's job (JobScheduler id 11195028) and the steps around the delayed start.
 */
public class e_2 {
    public static final int JOB_ID = 11195028;

    /** The delayed start task has finished. */
    public static boolean b;
    /** What the start depends on is ready. */
    public static boolean d;

    /** Prepares the start: the SDK's context and its thread. */
    public static void b(Context context) {
        Config.context = context.getApplicationContext();
        MainThreadExecutor.start();
    }

    /** Stops the SDK, its service and the service's job. */
    public static void c(Context context) {
        if (Config.context == null) {
            Config.context = context.getApplicationContext();
        }
        SdkController.stopSdk(false, true, true, false);
    }

    /** Checks what the start depends on: the SDK's thread runs and the kill switch is off. */
    public static void d(Context context) {
        d = MainThreadExecutor.thread != null && MainThreadExecutor.thread.isAlive() && b1_2.X();
    }

    /** From API 26 the service counts as running while its job is scheduled. */
    public static boolean e(Context context, boolean ignoreInstance) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return jobScheduler != null && jobScheduler.getPendingJob(JOB_ID) != null;
    }
}
