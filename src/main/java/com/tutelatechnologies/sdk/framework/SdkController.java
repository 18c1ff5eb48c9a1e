package com.tutelatechnologies.sdk.framework;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.error.SdkException;
import app.telemetry.ConnectivityMonitor;
import app.telemetry.DataCollectionTask;
import app.telemetry.DscUpdateManager;
import app.telemetry.ExportFlags;
import app.telemetry.ForegroundTracker;
import app.telemetry.LocationManager;
import app.telemetry.MainThreadExecutor;
import app.telemetry.NetworkQueueExecutor;
import app.telemetry.PrefsStore;
import app.telemetry.RequestQueue;
import app.telemetry.SdkInitializer;
import app.telemetry.SdkPrefs;
import app.telemetry.ServiceRunner;
import app.telemetry.TelephonyProvider;
import app.telemetry.WifiScanReceiver;

/**
 * The SDK's control: its start, stop and the events it schedules. SdkManager is this class.
 */
public class SdkController {
    // Logging, kill switch and crash guard (issue 3)

    /**
     * Installs the log sink that DebugLog writes to (DebugLog.sink). Staged: the SDK's log sink
     * (LogExporter) is installed here when the SDK's start and the log export land.
     */
    public static void initialize() {
    }

    /**
     * Stops the SDK. (false, true, true, true) is the full stop that CrashHandler and
     * SessionUpdateTask ask for; the SDK's start and stop give the flags their parts.
     */
    public static void stopSdk(boolean restart, boolean clearJobs, boolean stopService, boolean resetState) {
        stopParts(clearJobs, stopService, resetState);
        NetworkUtils.sdkRunning = false;
    }

    /** Disables the SDK after the kill switch tripped: a full stop. */
    public static void disable(boolean restart, boolean stopService) throws SdkException {
        stopSdk(false, true, true, true);
    }

    /** A database error found while logging goes to the database recovery (staged for it). */
    public static void handleDbError(MultipartWriter kind) {
    }

    // Triggers (issue 5)

    /** Fires a trigger: the event bus's listeners get it and start the work it calls for. */
    public static void fireEvent(TriggerType trigger, long time) {
        EventDispatcher.post(trigger);
    }

    // SDK start and stop (issue 6)

    /** The remote config's periodic refresh, set while the SDK runs. */
    public static DscUpdateManager configUpdater;
    /** The Wi-Fi scan listener, registered while the SDK runs. */
    public static WifiScanReceiver wifiScanReceiver;

    /**
     * Starts and registers each part of the SDK that nothing else starts. A second call while the
     * SDK runs changes nothing.
     */
    public static synchronized void start(Application application) {
        if (NetworkUtils.sdkRunning) {
            return;
        }
        NetworkUtils.sdkRunning = true;
        ExportFlags.isExportEnabled = true;
        try {
            ForegroundTracker tracker = new ForegroundTracker();
            ForegroundTracker.register(application, tracker);
            Config.lifecycleCallbacks = tracker;
            ForegroundTracker.refreshState(application);
        } catch (SdkException e) {
            e.printStackTrace();
        }
        NetworkQueueExecutor.startQueue();
        TelephonyProvider.getInstance().startListening();
        IntentFilter connectivity = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        connectivity.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        connectivity.addAction("android.net.wifi.STATE_CHANGE");
        application.registerReceiver(ConnectivityMonitor.receiver, connectivity, null, MainThreadExecutor.handler);
        schedule();
        configUpdater = new DscUpdateManager(application);
        configUpdater.schedulePeriodicUpdate();
        wifiScanReceiver = new WifiScanReceiver(0L);
        application.registerReceiver(wifiScanReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"), null, MainThreadExecutor.handler);
        LocationManager.connectLocationServices(ForegroundTracker.isBackground());
        // Parts that join here as their files come into the build: the log sink (Logging.logSink,
        // LogExporter, then Config.loggingEnabled) and the export job (DbExportJob).
    }

    /** Undoes start; with stopService the SDK's service and its job stop too. */
    static synchronized void stopParts(boolean clearJobs, boolean stopService, boolean resetState) {
        Context context = Config.context;
        ExportFlags.isExportEnabled = false;
        if (Config.lifecycleCallbacks instanceof ForegroundTracker && context != null) {
            try {
                ForegroundTracker.unregister(context, (ForegroundTracker) Config.lifecycleCallbacks);
            } catch (SdkException e) {
                e.printStackTrace();
            }
        }
        if (wifiScanReceiver != null && context != null) {
            TelephonyProvider.getInstance().stopListening();
            TelephonyProvider.getInstance().release();
            try {
                context.unregisterReceiver(ConnectivityMonitor.receiver);
                context.unregisterReceiver(wifiScanReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            LocationManager.stopLocationServices();
            wifiScanReceiver = null;
        }
        CollectionScheduler.stopTimer();
        if (configUpdater != null) {
            configUpdater.cancelSchedule();
            configUpdater = null;
        }
        if (clearJobs) {
            RequestQueue.clearQueue();
        }
        if (TutelaSDKService.instance != null) {
            TutelaSDKService.instance.running = false;
        }
        if (stopService && context != null) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.cancel(e_2.JOB_ID);
            }
            context.stopService(new Intent(context, SdkInitializer.serviceClass));
        }
        if (resetState && context != null) {
            PrefsStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
        }
    }

    /** Starts the SDK again with its deployment key (the app came back to the foreground). */
    public static void startSdk(Context context, String deploymentKey) {
        SdkLauncher.start(deploymentKey, (Application) context.getApplicationContext(), false);
    }

    /** Starts the SDK with the stored deployment key in the running service. */
    public static void startService(boolean restart, boolean fromService) {
        Context context = Config.context;
        SdkLauncher.start(SdkPrefs.getLastKnownDkKey(context), (Application) context.getApplicationContext(), fromService);
    }

    /**
     * Brings the running SDK's location updates to the app's foreground state and has the running
     * service send its pending work unless it is paused.
     */
    public static void updateServices() {
        if (NetworkUtils.sdkRunning) {
            LocationManager.connectLocationServices(ForegroundTracker.isBackground());
        }
        TutelaSDKService service = TutelaSDKService.instance;
        if (service != null && NetworkUtils.sdkRunning) {
            MainThreadExecutor.execute(new ServiceRunner(service, false));
        }
    }

    public static boolean isScheduled() {
        return CollectionScheduler.timer != null;
    }

    /** Starts the collection timer: one tick a minute, every kind of collection enabled. */
    public static void schedule() {
        CollectionScheduler.startTimer(new DataCollectionTask(true, true, true, true), 60000L);
    }

    /** Records an SDK event; the record joins with the export code's event store (scheduleEvent). */
    public static void recordTrigger(long time, boolean fromApp, TriggerType trigger, String sessionKey, Object extra) {
    }
}
