package app.telemetry;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import com.tutelatechnologies.sdk.framework.CheckResult;
import com.tutelatechnologies.sdk.framework.DeviceBatteryState;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects device readings for telemetry. A reading that cannot be taken is reported as
 * NUMERIC_ERROR (-32768) or another fixed code instead of being thrown. The static flags are
 * shared by all callers and are never reset in this class.
 */
public class DeviceMetrics {

    private static final String TAG = "TUDeviceMetrics";

    // Value returned when a metric cannot be determined
    private static final int NUMERIC_ERROR = -32768;

    /**
     * Cleared for the rest of the process once /proc/stat is missing, so getCpuUsage stops
     * retrying and stops logging the same error.
     */
    public static boolean procStatReadable = true;

    public static final Long roundingUnit = ByteUnits.MEGABYTE * 100L; // Round to the nearest 100 MB
    public static long lastStorageCheck = 0;

    /**
     * Validates that sufficient internal data storage exists to safely run the SDK.
     * The check is repeated at most every 10 minutes unless forced.
     * @param firstCheck true to force a fresh check
     * @param currentTime current system time (milliseconds)
     * @return false only if the available internal storage is known and below 20000000 bytes
     */
    public static boolean isStorageSufficient(boolean firstCheck, long currentTime) {

        // The timestamp is stored before measuring. A failed or low result therefore still starts
        // a new 600000 ms window, and every call inside that window returns true without
        // measuring. A time exactly 600000 ms after the last check is still inside the window.
        if(firstCheck || lastStorageCheck == 0 || currentTime > (lastStorageCheck + 10 * 60 * 1000)) {
            lastStorageCheck = currentTime;
        } else {
            return true;
        }

        long internalStorage;
        try {
            internalStorage = getAvailableStorage(Environment.getDataDirectory().toString());
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level, TAG, "Cannot validate sufficient data storage space: " + e.getMessage(), e);
            // -1 marks an unknown size, which is treated as sufficient below.
            internalStorage = -1;
        }
        if(internalStorage != -1 && internalStorage < 20000000) {
            Logging.logToSink(LogLevel.WARNING.level, TAG, "Low data storage space to safely run SDK: " + internalStorage + ", Req:20000000", null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Gets the total internal or external storage (bytes) at a path
     * @param path directory to inspect
     * @return total storage size in bytes, 0 if the path is not a directory
     */
    public static long getTotalStorage(String path) {

        long totalStorage = 0;
        if(new File(path).isDirectory()) {

            final StatFs statFs = new StatFs(path);
            // Both factors are longs, so the product does not overflow on large volumes.
            totalStorage = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        }

        return totalStorage;
    }

    /**
     * Gets the available internal or external storage (bytes) at a path
     * @param path directory to inspect
     * @return available storage size in bytes, 0 if the path is not a directory
     */
    public static long getAvailableStorage(String path) {

        long totalStorage = 0;
        if(new File(path).isDirectory()) {

            final StatFs statFs = new StatFs(path);
            totalStorage = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        }

        return totalStorage;
    }

    /**
     * Rounds to nearest 100 MB defined by roundingUnit. Error values are returned unchanged.
     */
    public static long roundToUnit(long num) {

        if(num == 0) {
            return num;
        }

        // Error codes are not rounded
        if(num == NUMERIC_ERROR || num == -16384) {
            return num;
        }

        // Round to the nearest unit
        try {
            // Adding half a unit before the integer division rounds to the nearest unit. With a
            // 100 MB unit, 149 MB gives 100 MB and 150 MB gives 200 MB.
            num += roundingUnit / 2;
            num /= roundingUnit;
            num *= roundingUnit;

            return num;
        } catch(Exception e) {
            return num;
        }
    }

    /**
     * MEMORY_FREE and MEMORY_USED are raw bytes, and MEMORY_TOTAL is rounded to roundingUnit. If
     * the ActivityManager is missing or the call throws, all three stay NUMERIC_ERROR, which the
     * rounding leaves unchanged.
     */
    public static Bundle getMemoryStats(Context context) {

        Bundle bundle = new Bundle();

        long availableMem = NUMERIC_ERROR;
        long totalMem = NUMERIC_ERROR;
        long used = NUMERIC_ERROR;

        try {
            ActivityManager mgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if(mgr != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                mgr.getMemoryInfo(mi);

                totalMem = mi.totalMem;
                availableMem = mi.availMem;
                used = totalMem - availableMem;
            }
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level, TAG, "getDeviceMemory failed: " + e.getMessage(), e);
        }

        bundle.putLong("MEMORY_FREE", availableMem);
        bundle.putLong("MEMORY_USED", used);
        bundle.putLong("MEMORY_TOTAL", roundToUnit(totalMem));

        return bundle;
    }

    /*
     * total & available storage size for system partitions (Internal, External)
     */
    public static long[] getStorageSizes(Context context) {

        // Returns {total, available} in bytes, covering the data partition plus any external
        // storage that is counted. Only the total is rounded. A sum of zero is reported as
        // NUMERIC_ERROR.
        long totalInternalStorage = 0;
        long availableInternalStorage = 0;
        try {
            totalInternalStorage = getTotalStorage(Environment.getDataDirectory().toString());
            availableInternalStorage = getAvailableStorage(Environment.getDataDirectory().toString());
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level, TAG, "Internal data storage not accessible: " + e.getMessage(), e);
        }


        // While the shared flag stays true, this permission check is skipped on later calls.
        if(!NetworkUtils.externalStorageAccessible) {
            if (!(NetworkUtils.hasPermissionsDeclared(context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
                    || NetworkUtils.hasPermissionsDeclared(context, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}))) {
                NetworkUtils.externalStorageAccessible = true;
            } else {
                if(NetworkUtils.isPermissionGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")
                        || NetworkUtils.isPermissionGranted(context, "android.permission.READ_EXTERNAL_STORAGE")) {
                    NetworkUtils.externalStorageAccessible = true;
                }
            }
        }

        long totalExternalStorage = 0;
        long availableExternalStorage = 0;

        // Without external storage access, assume no external storage exists
        if(NetworkUtils.externalStorageAccessible) {

            // Stays null if /proc/mounts cannot be read, and the primary external storage is still
            // measured.
            List<String> secondaryExternalPaths = null;
            try {
                secondaryExternalPaths = getExternalStoragePaths();
            } catch (Exception e) {
                Logging.logToSink(LogLevel.WARNING.level, TAG, "Accessing proc/mounts failed: " + e.getMessage(), e);
            }

            try {
                // Only count the primary external storage if it is not emulated
                if(Build.VERSION.SDK_INT >= 21) {

                    // Emulated external storage is backed by the data partition, so adding it
                    // would count the same space twice.
                    if(!Environment.isExternalStorageEmulated()) {
                        totalExternalStorage = getTotalStorage(Environment.getExternalStorageDirectory().getAbsolutePath());
                        availableExternalStorage = getAvailableStorage(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                } else {
                    // Before API 21, emulation is inferred from the path containing "emulated".
                    if(!Environment.getExternalStorageDirectory().getAbsoluteFile().toString().contains("emulated")) {
                        totalExternalStorage = getTotalStorage(Environment.getExternalStorageDirectory().getAbsolutePath());
                        availableExternalStorage = getAvailableStorage(Environment.getExternalStorageDirectory().getAbsolutePath());
                    }
                }
            } catch(Exception e) {
                Logging.logToSink(LogLevel.WARNING.level, TAG, "Getting primary storage size failed: " + e.getMessage(), e);
            }

            if (secondaryExternalPaths != null) {
                if(secondaryExternalPaths.size() != 0) {
                    // Each path is guarded separately, so one unreadable card does not drop the
                    // others from the sum.
                    for(String ext : secondaryExternalPaths) {
                        try {
                            totalExternalStorage += getTotalStorage(ext);
                            availableExternalStorage += getAvailableStorage(ext);
                        } catch(Exception e) {
                            Logging.logToSink(LogLevel.WARNING.level, TAG, "External SD card path not accessible: " + e.getMessage(), e);
                        }
                    }
                }
            }
        }

        long totalStorage = totalInternalStorage + totalExternalStorage;
        long availableStorage = availableInternalStorage + availableExternalStorage;

        // ADDRESS IF ONE OF THEM RETURNS 0 STORAGE
        if(availableStorage == 0) {
            availableStorage = NUMERIC_ERROR;
        }
        if(totalStorage == 0) {
            totalStorage = NUMERIC_ERROR;
        }

        // ROUND TOTAL STORAGE TO NEAREST ROUNDING UNIT
        return new long[] { roundToUnit(totalStorage), availableStorage };
    }

    /**
     * Access parsed /proc/mounts file for other known external storage locations.
     * @return mount points under /storage/ other than the primary, emulated and self storage
     */
    @SuppressWarnings("deprecation")
    public static List<String> getExternalStoragePaths() throws IOException {
        List<String> externalPaths = new ArrayList<>();
        BufferedReader fileReader = null;
        String line;

        try {
            final File f = new File("/proc/mounts");
            // A missing file leaves the reader null, so the loop is skipped and an empty list is
            // returned. Read errors propagate as IOException after the reader is closed.
            if(f.exists()) {
                fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            }

            while(fileReader != null && (line = fileReader.readLine()) != null) {
                if(line.contains(" /storage/")) {

                    // Each mounts line is "device mountpoint type options ...", so index 1 is the
                    // mount point. The leading space in " /storage/" means the match must start a
                    // field.
                    String[] parts = line.split(" ");
                    String path = parts[1];

                    // Skip the primary, emulated and self storage paths and duplicates
                    if(!(path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) || path.contains("emulated") || path.contains("self"))) {
                        if(!externalPaths.contains(path)) {
                            externalPaths.add(path);
                        }
                    }
                }
            }
        } finally {
            if(fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception e) {
                    Logging.logToSink(LogLevel.INFO.level, TAG, "Exception while closing BufferedReader.", null);
                }
            }
        }

        return externalPaths;
    }

    /**
     * @return 0 if unknown, 1 before API 23, 2 if not idle, 3 if the device is in doze mode
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int getDozeState(Context context) {
        int state = 0;

        // isDeviceIdleMode needs API 23. A missing PowerManager or an exception leaves the state
        // at 0.
        if (Build.VERSION.SDK_INT > 22) {
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    state = (pm.isDeviceIdleMode()) ? 3 : 2;
                }
            } catch (Exception e) {
                Logging.logToSink(LogLevel.ERROR.level, TAG, "Ex in getDozeState method", e);
            }
        } else {
            state = 1;
        }

        return state;
    }

    /**
     * API 21 & above gets the battery saver - powersaver mode
     * API 24 & above gets data saver mode - restrict data usage
     * Returned states:
     * 0 - error
     * 1 - no restrictions
     * 2 - power saver mode on
     * 3 - data saver mode on
     * 4 - power saver mode and data saver mode on
     * @param context
     * @return - data restriction state
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int getNetworkRestrictions(Context context) {
        // Stays 1 before API 21, where neither mode is queried.
        int result = 1;
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    result = (pm.isPowerSaveMode()) ? 2 : 1;
                }
                else
                    result = 0;
            }

            // api to check data saver mode
            if (Build.VERSION.SDK_INT > 23) {
                // Data saver (API 24+) counts only while the active network is metered and
                // background data is restricted for this app. It turns 2 into 4 and any other
                // value into 3.
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager != null &&
                        connManager.isActiveNetworkMetered() &&
                        connManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
                    result = (result == 2) ? 4 : 3;
                }
            }
        } catch (Exception e) {
            Logging.logToSink(LogLevel.ERROR.level, TAG, "Ex in getNetworkRestrictions method", e);
            result = 0;
        }

        return result;
    }

    /**
     * @return 0 if unknown, 1 screen on, 2 screen off, 3 app inactive while screen on,
     * 4 app inactive while screen off
     */
    @SuppressWarnings("deprecation")
    public static int getUserInteraction(Context context) {

        int result = 0;

        try {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            if(pm != null) {

                // With a PowerManager present, the default is screen off (2). isInteractive
                // replaces isScreenOn from API 20.
                result = 2;
                if(Build.VERSION.SDK_INT > 19) {
                    if(pm.isInteractive()) {
                        result = 1;
                    }
                } else {
                    if(pm.isScreenOn()) {
                        result = 1;
                    }
                }
            }

            // App standby is checked only from API 23 and only for states 1 and 2, so 0 stays 0.
            if(Build.VERSION.SDK_INT > 22) {
                UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
                if(usageStatsManager != null) {
                    if(result == 1) {
                        if(usageStatsManager.isAppInactive(context.getPackageName())) {
                            result = 3;
                        }
                    } else if(result == 2) {
                        if(usageStatsManager.isAppInactive(context.getPackageName())) {
                            result = 4;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logging.logToSink(LogLevel.ERROR.level, TAG, "Ex in getUserInteraction method", e);
        }

        return result;
    }

    /**
     * Get the total amount of CPU in use.
     * KNOWN ISSUES:
     * 1. May return "-32768" if cannot filter through usage data precisely, or if percentage is unhandled value (like NaN).
     * 2. If "/proc/stat" cannot be read, will return "-32768" (always).
     * @return the percent CPU in use, return "-32768" if unable to compute
     * percentage.
     */
    @SuppressWarnings("deprecation")
    public static double getCpuUsage() {
        RandomAccessFile reader = null;
        String load;
        double cpu = NUMERIC_ERROR;

        if(!procStatReadable) {
            return cpu; // Assumes error already logged
        }

        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            load = reader.readLine();

            // The first line reads "cpu  user nice system idle iowait irq softirq ...". Token 4 is
            // idle time, and the busy sum is user, nice, system, iowait, irq and softirq.
            String[] toks = load.split(" +"); // Split on one or more spaces

            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) +
                    Long.parseLong(toks[2]) +
                    Long.parseLong(toks[3]) +
                    Long.parseLong(toks[5]) +
                    Long.parseLong(toks[6]) +
                    Long.parseLong(toks[7]);

            // The two samples are 360 ms apart and give the busy share of that interval. The
            // calling thread blocks for that long.
            Thread.sleep(360);

            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) +
                    Long.parseLong(toks[2]) +
                    Long.parseLong(toks[3]) +
                    Long.parseLong(toks[5]) +
                    Long.parseLong(toks[6]) +
                    Long.parseLong(toks[7]);

            double cpuDiff = cpu2 - cpu1;
            // Example: busy 1000→1090 and idle 3000→3060 give 90 / 150 = 0.6. Identical samples
            // give 0/0 = NaN, which is rejected below.
            double totalDiff = (cpu2 + idle2) - (cpu1 + idle1);

            double percent = cpuDiff / totalDiff;

            // This percenage needs to be a number between 0 and 1
            if(percent < 0 || percent > 1 || Double.isNaN(percent) || Double.isInfinite(percent)) {
                return cpu;
            }

            BigDecimal bd = BigDecimal.valueOf(percent);
            // Rounded to two decimals half up, so 0.605 becomes 0.61. The result is a fraction of
            // 1, not a percent.
            return bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {

            // If cannot access /proc/stat, don't try again so not to repeat error logging
            if(e instanceof FileNotFoundException) {
                // Other failures, such as a parse error, leave the flag set, so the next call
                // tries again.
                procStatReadable = false;
            }

            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e1) {
                    Logging.logToSink(LogLevel.INFO.level, TAG, e1.getMessage(), e1);
                }
            }
            Logging.logToSink(LogLevel.WARNING.level, TAG, e.getMessage(), e);
        }

        return cpu;
    }

    /**
     * Returns state of app whitelisting for battery optimizations.
     * @param context
     * @return the battery optimization check result value
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int getBatteryOptimizationState(Context context) {
        // isIgnoringBatteryOptimizations needs API 23.
        if(Build.VERSION.SDK_INT < 23)
            return CheckResult.NOT_PERFORMED.getValue();

        int result;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null)
                return CheckResult.ERROR.getValue();

            result = (pm.isIgnoringBatteryOptimizations(
                    context.getPackageName())) ? CheckResult.YES.getValue() : CheckResult.NO.getValue();

        } catch (Exception e) {
            Logging.logToSink(LogLevel.ERROR.level, TAG, "Ex in isIgnoringBatteryOptimization method", e);
            result = CheckResult.ERROR.getValue();
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static Bundle getBatteryInfo(Context context) {

        Bundle bundle = new Bundle();

        int scale = NUMERIC_ERROR;
        float level;
        int status = NUMERIC_ERROR;
        int temp;

        try {
            // Using operating system "implicit intents" to obtain battery stats such as battery level,
            // charging status, and temperature without implementing a BroadcastReceiver
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus == null) {
                // With no battery broadcast the bundle is empty, so callers must handle missing
                // keys.
                return bundle;
            }

            int currentLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, NUMERIC_ERROR);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, NUMERIC_ERROR);
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, NUMERIC_ERROR);
            temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, NUMERIC_ERROR);

            // The level is a fraction, e.g. 57 / 100 = 0.57.
            level = (float)currentLevel / scale;

            bundle.putDouble("BATTERY_LEVEL", level);
            // Stored as the platform delivers it, in tenths of a degree Celsius.
            bundle.putInt("BATTERY_TEMPERATURE", temp);

            // A missing status becomes 1, which is BatteryManager.BATTERY_STATUS_UNKNOWN, and so
            // maps to the unknown state. Platform codes not listed below are stored unchanged.
            if (status == NUMERIC_ERROR) status = 1;
            if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                status = DeviceBatteryState.TUDeviceBatteryStateUnknown.getValue();
            } else if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
                status = DeviceBatteryState.TUDeviceBatteryStateCharging.getValue();
            } else if(status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                status = DeviceBatteryState.TUDeviceBatteryStateDischarging.getValue();
            } else if(status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                status = DeviceBatteryState.TUDeviceBatteryStateNotCharging.getValue();
            } else if(status == BatteryManager.BATTERY_STATUS_FULL) {
                status = DeviceBatteryState.TUDeviceBatteryStateFull.getValue();
            }

            bundle.putInt("BATTERY_STATE", status);

        } catch (Exception e) {
            // Level and temperature may already be in the bundle without BATTERY_STATE.
            Logging.logToSink(LogLevel.WARNING.level, TAG, "Err retrieving battery level, status & temperature", e);
        }

        return bundle;
    }
}
