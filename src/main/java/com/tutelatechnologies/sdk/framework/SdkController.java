/*
 * Central static controller of the SDK lifecycle. start wires up foreground tracking, the network
 * queue, telephony listening, the connectivity and Wi-Fi scan receivers, the one-minute collection
 * timer, the config refresh, location, the log sink, the export timer and the connection receiver.
 * stopParts takes the same parts down and checks for nulls, so it can run whether or not start
 * ran. NetworkUtils.sdkRunning is the shared flag that makes start return early while the SDK
 * runs; stopSdk clears it after teardown. The class also keeps an in-memory event list and turns
 * connection broadcasts into database inserts.
 */
package com.tutelatechnologies.sdk.framework;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.error.SdkException;
import app.telemetry.ConnectivityMonitor;
import app.telemetry.DataCollectionTask;
import app.telemetry.DebugLog;
import app.telemetry.DscUpdateManager;
import app.telemetry.SdkFlags;
import app.telemetry.LogExporter;
import app.telemetry.LogFileSet;
import app.telemetry.Logging;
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
    // Logging, kill switch and crash guard

    /** Installs the log sink that DebugLog writes to (DebugLog.sink). */
    public static void initialize() {
        // Relies on Config.context having been set before this call. installLogSink returns at
        // once if a LogExporter is already installed.
        installLogSink(Config.context);
    }

    /**
     * Stops the SDK. (false, true, true, true) is the full stop that CrashHandler and
     * SessionUpdateTask ask for; the SDK's start and stop give the flags their parts.
     */
    public static void stopSdk(boolean restart, boolean clearJobs, boolean stopService, boolean resetState) {
        // The running flag is cleared only after every part is torn down, so start does not
        // proceed again until stopParts has finished.
        stopParts(clearJobs, stopService, resetState);
        NetworkUtils.sdkRunning = false;
    }

    // Remote config refresh
    /** The last status a part reported (DscUpdateManager after a failed clock check). */
    public static boolean[] reportedStatus;

    /** Records a part's status flags; the SDK keeps running. */
    public static void reportStatus(boolean a, boolean b, boolean c, boolean d) {
        // Each call stores a new array, so a reader holding the old reference keeps a consistent
        // set of four flags.
        reportedStatus = new boolean[] {a, b, c, d};
        DebugLog.logInfo("TUSdkController", "Status reported: " + java.util.Arrays.toString(reportedStatus));
    }

    /** Disables the SDK after the kill switch tripped: a full stop. */
    public static void disable(boolean restart, boolean stopService) throws SdkException {
        // Performs the full stop: queued requests cleared, the service and its job stopped, and
        // the stored state reset to NOT_STARTED.
        stopSdk(false, true, true, true);
    }

    /** A database error found while logging goes to the database recovery, on the SDK's thread, one at a time. */
    public static void handleDbError(final DbErrorType kind) {
        // Config.recovering acts as a latch: once it is set, later errors return here without
        // effect. This method never clears it.
        if (Config.recovering) {
            return;
        }
        Config.recovering = true;
        // The recovery is posted rather than run inline, so the logging call that hit the error
        // returns before the database is touched again.
        app.telemetry.MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                app.telemetry.DatabaseRecovery.recoverDatabase(Config.context, kind);
            }
        });
    }

    // SDK start and stop

    /** The remote config's periodic refresh, set while the SDK runs. */
    public static DscUpdateManager configUpdater;
    /** The Wi-Fi scan listener, registered while the SDK runs. */
    public static WifiScanReceiver wifiScanReceiver;

    /**
     * Starts and registers each part of the SDK that nothing else starts. A second call while the
     * SDK runs changes nothing.
     */
    public static synchronized void start(Application application) {
        // The check and the set happen under the class lock, so concurrent callers start the parts
        // only once.
        if (NetworkUtils.sdkRunning) {
            return;
        }
        // Both flags are set before any part starts, so code triggered during start already sees
        // the SDK as running.
        NetworkUtils.sdkRunning = true;
        SdkFlags.isSdkStarted = true;
        try {
            // Foreground tracking comes first so the background state read by
            // connectLocationServices below is current. A registration failure is only printed,
            // and start continues.
            ForegroundTracker tracker = new ForegroundTracker();
            ForegroundTracker.register(application, tracker);
            Config.lifecycleCallbacks = tracker;
            ForegroundTracker.refreshState(application);
        } catch (SdkException e) {
            e.printStackTrace();
        }
        NetworkQueueExecutor.startQueue();
        TelephonyProvider.getInstance().startListening();
        // One receiver, ConnectivityMonitor.receiver, gets the connectivity action and both Wi-Fi
        // state actions, delivered on the MainThreadExecutor handler's thread.
        IntentFilter connectivity = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        connectivity.addAction("android.net.wifi.supplicant.STATE_CHANGE");
        connectivity.addAction("android.net.wifi.STATE_CHANGE");
        application.registerReceiver(ConnectivityMonitor.receiver, connectivity, null, MainThreadExecutor.handler);
        schedule();
        configUpdater = new DscUpdateManager(application);
        configUpdater.schedulePeriodicUpdate();
        // A new receiver is created on each start. stopParts unregisters it and nulls the field;
        // the field being set is also what gates the telephony and location teardown there.
        wifiScanReceiver = new WifiScanReceiver(0L);
        application.registerReceiver(wifiScanReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"), null, MainThreadExecutor.handler);
        LocationManager.connectLocationServices(ForegroundTracker.isBackground());
        // The sink must exist before Config.loggingEnabled is set and onStart is called.
        // installLogSink returns early when initialize has already installed it.
        installLogSink(application);
        Config.loggingEnabled = true;
        DebugLog.sink.onStart();
        // scheduleExport changes nothing while an export timer is still set.
        scheduleExport();
        // Registered last, so connection reports become records only once the rest of the SDK is
        // up.
        registerConnectionReceiver(application);
    }

    /** Undoes start; with stopService the SDK's service and its job stop too. */
    static synchronized void stopParts(boolean clearJobs, boolean stopService, boolean resetState) {
        // Every step checks for a null context or null fields, so this method can run whether
        // start ran or not, and more than once.
        Context context = Config.context;
        SdkFlags.isSdkStarted = false;
        if (Config.lifecycleCallbacks instanceof ForegroundTracker && context != null) {
            try {
                ForegroundTracker.unregister(context, (ForegroundTracker) Config.lifecycleCallbacks);
            } catch (SdkException e) {
                e.printStackTrace();
            }
        }
        // A non-null wifiScanReceiver marks that start registered the receivers; telephony, both
        // receivers and location are released only when it is set.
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
        // Called unconditionally. isScheduled reads CollectionScheduler.timer to tell whether
        // collection is running.
        CollectionScheduler.stopTimer();
        if (configUpdater != null) {
            configUpdater.cancelSchedule();
            configUpdater = null;
        }
        // Nulling the field lets a later scheduleExport create a fresh timer, since scheduleExport
        // returns early while the field is set.
        if (exportTimer != null) {
            exportTimer.cancel();
            exportTimer = null;
        }
        if (context != null) {
            app.telemetry.BroadcastDispatcher.getInstance(context).unregisterReceiver(connectionReceiver);
        }
        // Queued requests are dropped only with clearJobs; both ServiceJob.stop and the full stop
        // pass true.
        if (clearJobs) {
            RequestQueue.clearQueue();
        }
        if (DebugLog.sink != null) {
            DebugLog.sink.onStop();
        }
        // Clears a live service instance's running flag even when stopService is false and the
        // service itself is left up.
        if (TutelaSDKService.instance != null) {
            TutelaSDKService.instance.running = false;
        }
        // The pending job is cancelled before the service stops, because from API 26
        // ServiceJob.isScheduled treats a pending job as a running service.
        if (stopService && context != null) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.cancel(ServiceJob.JOB_ID);
            }
            context.stopService(new Intent(context, SdkInitializer.serviceClass));
        }
        // ServiceJob.stop passes false here, so the stored state keeps its previous value.
        if (resetState && context != null) {
            PrefsStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
        }
    }

    /**
     * The app came back to the foreground: the running SDK enters the foreground, a stopped one
     * starts again with its deployment key.
     */
    public static void startSdk(Context context, String deploymentKey) {
        // A running SDK only gets its foreground state updated; none of its parts are restarted.
        if (NetworkUtils.sdkRunning) {
            ForegroundTracker.updateState(false, false);
            return;
        }
        // Passes fromService as false, so Config.startedFromApp becomes true.
        SdkLauncher.start(deploymentKey, (Application) context.getApplicationContext(), false);
    }

    /** Starts the SDK with the stored deployment key in the running service. */
    public static void startService(boolean restart, boolean fromService) {
        // Reads the key stored by an earlier start. Config.context must already be set, for
        // example by ServiceJob.prepareStart.
        Context context = Config.context;
        SdkLauncher.start(SdkPrefs.getLastKnownDkKey(context), (Application) context.getApplicationContext(), fromService);
    }

    /**
     * Brings the running SDK's location updates to the app's foreground state and has the running
     * service send its pending work unless it is paused.
     */
    public static void updateServices() {
        // Both the location update and the service work are skipped while the SDK is not running.
        if (NetworkUtils.sdkRunning) {
            LocationManager.connectLocationServices(ForegroundTracker.isBackground());
        }
        TutelaSDKService service = TutelaSDKService.instance;
        if (service != null && NetworkUtils.sdkRunning) {
            // ServiceRunner gets false here, while SdkLauncher.start passes true after a
            // service-driven start.
            MainThreadExecutor.execute(new ServiceRunner(service, false));
        }
    }

    public static boolean isScheduled() {
        // A non-null CollectionScheduler.timer is taken to mean collection is running.
        return CollectionScheduler.timer != null;
    }

    /** Starts the collection timer: one tick a minute, every kind of collection enabled. */
    public static void schedule() {
        CollectionScheduler.startTimer(new DataCollectionTask(true, true, true, true), 60000L);
    }

    /** Records an SDK event in the event store (scheduleEvent). */
    public static void recordTrigger(long time, boolean fromApp, TriggerType trigger, String sessionKey, Object extra) {
        // The record id comes from Config.connectionId. fromApp becomes scheduleEvent's log flag,
        // so only triggers with fromApp true are logged.
        scheduleEvent(time, fromApp, trigger, Config.connectionId, extra);
    }

    // Database export

    /** The export timer, set while the export job is scheduled. */
    public static java.util.Timer exportTimer;

    /** Queues the export job (DbExportJob) on the network queue every ExportScheduler.intervalSeconds. */
    public static synchronized void scheduleExport() {
        // Calling this again has no effect while a timer exists: the existing timer keeps its
        // schedule until stopParts cancels it.
        if (exportTimer != null) {
            return;
        }
        // Seconds are converted to milliseconds; for example, 3600 seconds gives 3,600,000 ms. The
        // value is both the first delay and the period, so the first export waits a full period.
        long period = ExportScheduler.intervalSeconds * 1000;
        // The second argument makes the timer thread a daemon, so the timer never keeps the
        // process alive.
        exportTimer = new java.util.Timer("TUSdkExport", true);
        exportTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                // The timer task only enqueues the job under the key _E_DB; the export itself runs
                // on the network queue.
                RequestQueue.enqueue(new app.telemetry.DbExportJob(false, false, true), "_E_DB");
            }
        }, period, period);
    }

    // Connection records

    /** Events recorded for the connection records, newest last: "type@time#id". */
    public static final java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** A network report (tusdk_7 from ConnectivityMonitor) becomes a connection record. */
    public static final android.content.BroadcastReceiver connectionReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Every extra is read with a default: absent ints and longs become -16384, absent
            // strings become null, and tusdk_8 defaults to 0 before NetworkType.fromCode. The
            // insert task's run() is called directly, so the insert completes inside onReceive.
            new app.telemetry.ConnectionInsertTask(new app.telemetry.ConnectionReport(
                    NetworkType.fromCode(i.getIntExtra("tusdk_8", 0)), i.getIntExtra("tusdk_29", -16384), i.getStringExtra("tusdk_32"),
                    i.getLongExtra("tusdk_9", -16384), i.getLongExtra("tusdk_23", -16384), i.getIntExtra("tusdk_22", -16384),
                    i.getStringExtra("tusdk_20"), i.getStringExtra("tusdk_28"), i.getLongExtra("tusdk_21", -16384),
                    i.getLongExtra("tusdk_16", -16384), i.getStringExtra("tusdk_25"), i.getStringExtra("tusdk_24"),
                    i.getIntExtra("tusdk_30", -16384), i.getIntExtra("tusdk_27", -16384), i.getIntExtra("tusdk_26", -16384),
                    i.getIntExtra("tusdk_31", -16384), i.getIntExtra("tusdk_17", -16384), i.getIntExtra("tusdk_18", -16384),
                    i.getIntExtra("tusdk_19", -16384), i.getIntExtra("tusdk_33", -16384), i.getStringExtra("tusdk_35"),
                    i.getStringExtra("tusdk_36"), i.getIntExtra("tusdk_34", -16384), i.getIntExtra("tusdk_37", -16384),
                    i.getIntExtra("tusdk_38", -16384), i.getStringExtra("tusdk_51"), i.getStringExtra("tusdk_52"),
                    i.getIntExtra("tusdk_50", -16384), i.getStringExtra("tusdk_53"), i.getStringExtra("tusdk_54"),
                    i.getStringExtra("tusdk_55"), i.getIntExtra("tusdk_56", -16384), i.getStringExtra("tusdk_57"),
                    i.getIntExtra("tusdk_58", -16384), i.getIntExtra("tusdk_59", -16384), i.getIntExtra("tusdk_60", -16384),
                    i.getStringExtra("tusdk_61"), i.getIntExtra("tusdk_62", -16384))).run();
        }
    };

    /**
     * stopParts unregisters connectionReceiver from the same BroadcastDispatcher. Only tusdk_7
     * broadcasts reach it.
     */
    public static void registerConnectionReceiver(Context context) {
        app.telemetry.BroadcastDispatcher.getInstance(context).registerReceiver(connectionReceiver, new android.content.IntentFilter("tusdk_7"));
    }

    /** A start record is being written. */
    public static void beginConnectionInsert() {
        Config.pendingConnectionInsert = true;
    }

    /**
     * Pairs with beginConnectionInsert. The flag is a single boolean, so it tracks only one
     * pending insert at a time.
     */
    public static void finishConnectionInsert() {
        Config.pendingConnectionInsert = false;
    }

    /** Records an event of a connection record at the given time. */
    public static void scheduleEvent(long time, boolean log, TriggerType type, int id, Object extra) {
        // For example, time 5000 and id 3 give "<type>@5000#3". The copy-on-write list lets
        // threads add without a lock, and iterators see a snapshot.
        events.add(type + "@" + time + "#" + id);
        if (log) {
            app.telemetry.DebugLog.logDebug("TNAT_SDK_Events", type + " at " + time + " for connection " + id);
        }
    }

    /** Records an event of the current connection record. */
    public static void fireEvent(TriggerType type, long time) {
        // Always logs, and always uses the current Config.connectionId as the record id.
        scheduleEvent(time, true, type, Config.connectionId, null);
    }

    /** Exports at once, clearing the records, when the database has reached its size limit. */
    public static void checkArchive() {
        // The null check comes first so isLimitReached never gets a null context. The first
        // DbExportJob argument is true here, unlike in the periodic export.
        if (Config.context != null && DatabaseHelper.isLimitReached(Config.context, "TNData")) {
            RequestQueue.enqueue(new app.telemetry.DbExportJob(true, false, true), "_E_DB");
        }
    }

    // Log sink

    /** The SDK's log sink: a LogExporter over the SDK's log files (files/TLogs/TUSdk), installed once. */
    public static synchronized void installLogSink(Context context) {
        // This guard installs the sink only once per process, although both initialize and start
        // call this method.
        if (DebugLog.sink instanceof LogExporter) {
            return;
        }
        LogFileSet files = new LogFileSet(context, Config.deploymentKey, "TUSdk", "11.1.3", "1", "-16384");
        LogExporter exporter = new LogExporter(files);
        // The same LogFileSet becomes Logging.logger and, through its sdkReportingName, the key
        // under which the exporter is put in Logging.handlers.
        Logging.logger = files;
        Logging.handlers.put(files.sdkReportingName, exporter);
        Logging.logSink = new Logging.ResultListener() {
        };
        // DebugLog.sink is set last, so the LogExporter guard above returns early only after the
        // Logging fields are filled.
        DebugLog.sink = exporter;
    }
}
