/*
 * Holds the live service in the static instance from onCreate until its own onDestroy, and posts a
 * ServiceStarter to the main thread on every start command. With no jobParameters set, ending a
 * start ends no job.
 */
package com.tutelatechnologies.sdk.framework;

import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.content.Intent;

import app.telemetry.JobBridgeService;
import app.telemetry.MainThreadExecutor;
import app.telemetry.NetworkQueueExecutor;
import app.telemetry.ServiceStarter;

/**
 * The SDK's service: the periodic job that SdkInitializer schedules from API 26, started directly
 * below it. Each start runs ServiceStarter, which starts the SDK once its deployment key passed
 * the backend's check; the start then sends the pending work and ends the job.
 */
public class TutelaSDKService extends JobBridgeService {
    /** The service that is up, which the SDK's start hands its pending work to. */
    public static TutelaSDKService instance;

    public boolean running;
    public boolean paused;
    public JobParameters jobParameters;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainThreadExecutor.execute(new ServiceStarter(this));
        // START_STICKY asks Android to recreate the service after its process is killed, and each
        // recreation runs ServiceStarter again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // A newer service may already have replaced instance, so only this service's own reference
        // is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Hands the queued network requests to the network queue, then ends this start. */
    public void sendPending() {
        NetworkQueueExecutor.startQueue();
        onStartFinished();
    }

    /** Ends the job that started the service, if a job did. */
    public void onStartFinished() {
        // Passing false to jobFinished asks for no reschedule; clearing jobParameters afterwards
        // makes a repeat call do nothing.
        if (jobParameters != null && engine != null) {
            ((JobServiceEngine) engine).jobFinished(jobParameters, false);
            jobParameters = null;
        }
    }
}
