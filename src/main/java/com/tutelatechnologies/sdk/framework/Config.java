/*
 * Holds the SDK's shared state in one class. Static fields carry process-wide values such as
 * contexts, the database handle and the last connection record. Instance fields, reached through
 * the lazily made getInstance object, hold tunable collection, location and history settings.
 * Settings is a single static object returned by getSettings. getDatabase opens the "TNData"
 * database through DatabaseHelper on demand and caches the handle, and executor gives log writes
 * one background thread.
 */
package com.tutelatechnologies.sdk.framework;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteDatabase;

/**
 * The SDK's global state. The SDK's start sets the context and switches logging on.
 */
public class Config {
    // Logging and preferences
    public static Context context;
    public static boolean loggingEnabled;
    public static boolean archivingInProgress;

    // Telephony: the last connection type and generation, the NR operator to prefer
    // ("MCC|MNC") and the connection-report settings the telephony readers check.
    public static Context appContext;
    public static NetworkType networkType = NetworkType.UNKNOWN;
    public static Generation generation = Generation.UNKNOWN;
    public static String nrOperatorKey = null;
    /**
     * Created on the first getInstance call; the fields below belong to that instance, so they
     * must be read through getInstance to see changes.
     */
    public static Config instance = null;

    public boolean reportingDisabled = false;
    public boolean registeredCellsOnly = false;
    public boolean wifiReportEnabled = true;
    public boolean mobileReportEnabled = true;
    public boolean requireAvailableLocation = false;
    public boolean wifiScanDetails = true;
    /** 0 disables the location age check. */
    public int locationMaxAgeSec = 0;
    /** 0 disables the location accuracy check. */
    public float locationMaxAccuracy = 0f;
    /** Below 1: no limit. */
    public int maxInfoElements = 0;
    public int maxInfoElementBytes = 0;
    /**
     * 3600000 ms is one hour, the default for all four Wi-Fi and mobile report intervals.
     */
    public long wifiForegroundIntervalMs = 3600000L;
    public long wifiBackgroundIntervalMs = 3600000L;
    public long mobileForegroundIntervalMs = 3600000L;
    public long mobileBackgroundIntervalMs = 3600000L;
    // Device id and throughput history settings
    /** Whether the device id is made and rotated; off, the id is a fixed marker. */
    public boolean resetDeviceId = true;
    /** Throughput history: records returned, days kept, and the rounding steps (0: no rounding). */
    public int maxRecords = 7;
    public int historicalDays = 30;
    public long dltpStep;
    public long transBytesStep;
    public long timeStampStep;

    /**
     * Synchronized so two threads arriving at once still share one instance.
     */
    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    // The collection timer's intervals
    /** Ticks of the collection timer between two collections of a kind, picked in [min, max]. */
    public int throughputIntervalMin = 60;
    /**
     * Defaults give throughput 60 to 120 ticks, server response 30 to 60 and passive 15 to 30, so
     * passive collections come most often.
     */
    public int throughputIntervalMax = 120;
    public int serverResponseIntervalMin = 30;
    public int serverResponseIntervalMax = 60;
    public int passiveIntervalMin = 15;
    public int passiveIntervalMax = 30;

    // Network-change reports and location: the shared location service, the location
    // request settings (intervals in seconds, priority as LocationPriority's code) and the Wi-Fi
    // scan listener switch.
    public static app.telemetry.GoogleLocationService locationService;
    public boolean backgroundCollectionEnabled = true;
    public boolean highAccuracyEnabled = false;
    public long activeIntervalSeconds = 60;
    public long passiveIntervalSeconds = 10;
    /**
     * 900 seconds is 15 minutes between background updates, against 60 seconds active and 10
     * passive.
     */
    public long backgroundIntervalSeconds = 900;
    public long maxWaitTime = 0;
    public int priorityLevel = 102;
    public int backgroundModeSetting = 0;
    public int foregroundModeSetting = 0;
    public boolean wifiListenerEnabled = true;

    // SDK start and foreground tracking
    public static String deploymentKey = "";
    public static String sessionKey;
    public static boolean lifecycleRegistered;
    /** The foreground tracker registered by the SDK's start. */
    public static Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * One Settings object for the whole process; a change made through getSettings is seen by
     * every reader.
     */
    public static final Settings settings = new Settings();

    public static Settings getSettings() {
        return settings;
    }

    /** Settings of the SDK's behaviour. */
    public static class Settings {
        /** Reports are taken in the background whatever the background-location mode. */
        public boolean backgroundCheckDisabled;
        // Remote config refresh
        /** The largest difference, in seconds, accepted between this device's clock and a config server's Date. */
        public long timeValidationWindow = 300;
        // Log export
        /** Where logs are exported: 0 on Wi-Fi only, 1 on Wi-Fi or Ethernet, 2 on any network. */
        public int exportNetworkType;
    }

    // Database, connection records and export
    /** The backend's export upload endpoint. */
    public static String uploadUrl = "https://config.example/upload.php";
    /** The backend's log upload endpoint. */
    public static String logUploadUrl = "https://config.example/logUpload.php";
    /** The database size (bytes) from which connection records are no longer inserted. */
    public static long maxDatabaseSize = 10L * 1024 * 1024;
    /**
     * Made from context on the first getDatabase call and kept afterwards.
     */
    public static DatabaseHelper databaseHandle;
    /**
     * Reused while still open; getDatabase replaces it once closed and sets it to null when
     * opening fails.
     */
    public static SQLiteDatabase cachedDatabase;
    public static boolean exporting;
    public static boolean pendingConnectionInsert;
    public static boolean recovering;
    /** The SDK's last start came from the app rather than its service (SdkLauncher.start). */
    public static boolean startedFromApp;
    /** The last connection record: its id and the network details it brought. */
    public static int connectionId;
    public static int signalLevel;
    public static long endTime;
    public static long rxBytes;
    public static long txBytes;
    public static String operatorName;
    public static String serverHostAddress;
    /**
     * Starts as UNKNOWN rather than null.
     */
    public static RadioTechnology networkInfo = RadioTechnology.UNKNOWN;

    public static void setRxBytes(long bytes) {
        rxBytes = bytes;
    }

    /** Whether export records carry their latency payload (ExportMetrics.formatPayload). */
    public boolean payloadEnabled = true;
    /** The background thread that writes the log files. */
    public static final java.util.concurrent.Executor executor = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TUSdkLog");
        thread.setDaemon(true);
        return thread;
    });

    public static java.util.concurrent.Executor getExecutor() {
        return executor;
    }

    /** The "TNData" database, opened on first use and reopened after a close; null when it can't be opened. */
    public static synchronized SQLiteDatabase getDatabase() {
        // isOpen is checked so a handle closed elsewhere is reopened rather than returned.
        if (cachedDatabase != null && cachedDatabase.isOpen()) {
            return cachedDatabase;
        }
        // Without a context no helper can be made, so null is returned and nothing is cached.
        if (context == null) {
            return null;
        }
        try {
            if (databaseHandle == null) {
                // The helper is created once; later calls reuse it even after the database was
                // closed.
                databaseHandle = DatabaseHelper.getInstance(context);
            }
            // On first open SQLiteOpenHelper creates the schema through DatabaseHelper.onCreate.
            cachedDatabase = databaseHandle.getWritableDatabase();
        } catch (SQLiteException e) {
            // A failed open leaves null so the next call tries again.
            cachedDatabase = null;
        }
        return cachedDatabase;
    }
}
