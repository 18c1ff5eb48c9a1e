/*
 * Stateless helpers plus a few public static flags shared across the SDK. They cover version and
 * permission checks, and conversions between JSON arrays, Java lists and bracketed text. They also
 * sanitise values with the -32768 error marker, test connectivity, truncate times to days and pick
 * random intervals. For a database export they zip the database into files/TEMPZIP.zip and later
 * delete the other zip archives. Most methods take a Context and read platform state directly, and
 * none keep state between calls apart from the public fields.
 */
package com.tutelatechnologies.sdk.framework;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Static helpers of the SDK: package versions, JSON lists, network and file state.
 */
public class NetworkUtils {
    // Preferences and app info
    public static boolean sdkRunning;

    /** The version code, read as the long code from API 28 on. */
    @SuppressWarnings("deprecation")
    public static long getVersionCode(Context context, PackageInfo info) {
        // getLongVersionCode exists from API 28 on, and older releases only have the int
        // versionCode, which is widened here.
        if (Build.VERSION.SDK_INT >= 28) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        // An empty array gives an empty list, and a JSONException from any element aborts the
        // whole conversion.
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** An array of number arrays, such as [[1.0,2.0],[3.0,4.0]], as a list of Double[]. */
    public static ArrayList<Double[]> toDoubleArrayList(JSONArray array) throws JSONException {
        ArrayList<Double[]> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Each element must itself be an array or getJSONArray throws, and inner arrays may
            // differ in length because each Double[] is sized to its own.
            JSONArray item = array.getJSONArray(i);
            Double[] values = new Double[item.length()];
            for (int j = 0; j < item.length(); j++) {
                values[j] = item.getDouble(j);
            }
            list.add(values);
        }
        return list;
    }

    // Telephony: permissions, value checks and JSON text for the telephony readers.
    /** Whether the cell-location listener is registered (compared by TelephonyProvider.refresh). */
    public static boolean cellLocationRegistered = false;
    public static boolean wifiInfoEnabled = true;
    public static boolean dataQueryAllowed = false;

    public static boolean hasLocationPermission(Context context, boolean fine) {
        // Fine location satisfies both kinds of request, while coarse counts only when fine is
        // false, so fine=true with only coarse granted gives false.
        if (isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }
        return !fine && isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasNearbyWifiPermission(Context context) {
        // The version test comes first because the permission only exists from API 33, and below
        // that the answer is always false.
        return Build.VERSION.SDK_INT >= 33 && isPermissionGranted(context, Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    public static int getTargetSdk(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /** Integer.MAX_VALUE, the platform's unavailable value, becomes -32768. */
    public static int sanitizeInt(int value) {
        // Only Integer.MAX_VALUE is replaced, and every other value, negatives included, passes
        // unchanged.
        return value == Integer.MAX_VALUE ? -32768 : value;
    }

    /** CQI table index, 1..6; anything else -32768. */
    public static int normalizeCqiIndex(int index) {
        // Example: 0 and 7 give -32768, and 6 gives 6.
        return index >= 1 && index <= 6 ? index : -32768;
    }

    public static boolean isWifiType(NetworkType type) {
        return type == NetworkType.WIFI || type == NetworkType.WIFI_ROAMING;
    }

    public static boolean isMobileType(NetworkType type) {
        return type == NetworkType.MOBILE || type == NetworkType.MOBILE_ROAMING;
    }

    /** Connection types no snapshot is taken for. */
    public static boolean shouldIgnore(NetworkType type) {
        // Only UNKNOWN is skipped, so NONE and NO_SERVICE still return false.
        return type == NetworkType.UNKNOWN;
    }

    /** "[1,3]"; "[]" for null. */
    public static String formatBands(int[] bands) {
        // Arrays.toString writes "[1, 3]", and removing the spaces gives the compact form.
        return bands == null ? "[]" : Arrays.toString(bands).replace(" ", "");
    }

    public static String toPlmnJson(Set<String> plmns) {
        // Elements follow the set's iteration order, so a hash set gives no fixed order.
        return plmns == null ? "[]" : new JSONArray(plmns).toString();
    }

    /** A JSON array of the values, strings quoted. */
    public static String toJsonArray(List<?> values) {
        return values == null ? "[]" : new JSONArray(values).toString();
    }

    /** The entries' own text forms in a list: "[[1,2,a],[3,4,b]]". */
    public static String toJsonList(List<?> entries) {
        // Unlike toJsonArray, nothing is quoted, and a null list throws NullPointerException.
        return formatRow(entries.toArray());
    }

    public static String addressToString(InetAddress address) {
        // Gives the literal address text without a name lookup, and the address must not be null.
        return address.getHostAddress();
    }

    /** Whether Wi-Fi connection timings are sampled. */
    public static boolean sampleEnabled = true;

    public static long elapsedSince(long time) {
        // Gives the wall-clock difference in milliseconds, so time must come from
        // currentTimeMillis, and a clock that is set back can make the result negative.
        return System.currentTimeMillis() - time;
    }

    /** "[0,1]" for the transports in order. */
    public static String transportsToString(Collection<Integer> transports) {
        return new JSONArray(transports).toString();
    }

    /** One summary row: "[a,b,c]". */
    public static String formatRow(Object... values) {
        StringBuilder row = new StringBuilder("[");
        for (int i = 0; i < values.length; i++) {
            // Each value goes through String.valueOf, so null prints as null and strings get no
            // quotes, and no values at all gives "[]".
            row.append(i > 0 ? "," : "").append(values[i]);
        }
        return row.append("]").toString();
    }

    // Device state and histories
    /** Set once external storage may be measured; stays set for the process. */
    public static boolean externalStorageAccessible;

    /** Whether the app's manifest requests all of the given permissions. */
    public static boolean hasPermissionsDeclared(Context context, String[] permissions) {
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled, and that array is
            // null when the manifest requests no permissions.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> requested = info.requestedPermissions == null ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
            // An empty permissions array is contained in any list, so it gives true.
            return requested.containsAll(Arrays.asList(permissions));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // A null context counts as not granted.
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The start of the UTC day of a time, in milliseconds. */
    public static long truncateToDay(long ms) {
        // floorMod keeps the result at or below ms for negative times too: 90000000 gives
        // 86400000, and -1 gives -86400000.
        return ms - Math.floorMod(ms, 86400000L);
    }

    // Database export files
    /** The unset marker. */
    public static int defaultValue = -16384;

    /**
     * Deletes the export's temporary files: the renamed archives (every .zip in the files folder
     * but the pending TEMPZIP.zip) and, when given, one more file. True when all are gone.
     */
    public static boolean deleteTempFiles(Context context, String extraFile) {
        boolean deleted = true;
        java.io.File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (java.io.File file : files) {
                if (file.isFile() && file.getName().endsWith(".zip") && !file.getName().equals("TEMPZIP.zip")) {
                    // The &= keeps the loop going after a failed delete while still making the
                    // result false.
                    deleted &= file.delete();
                }
            }
        }
        if (extraFile != null) {
            java.io.File extra = new java.io.File(extraFile);
            // A missing extra file counts as deleted.
            deleted &= !extra.exists() || extra.delete();
        }
        return deleted;
    }

    public static long toSeconds(long ms) {
        // Integer division truncates, so 1999 ms gives 1.
        return ms / 1000;
    }

    public static boolean renameFile(File from, File to) {
        // Failure shows as a false return, not as an IOException.
        return from.renameTo(to);
    }

    /** Whether the file is a zip that holds at least one entry. */
    public static boolean isValidArchive(Context context, File zip) {
        // A missing file, or one that is not a zip, throws an IOException, which is answered as
        // false, and size counts the entries.
        try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip)) {
            return file.size() > 0;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** "[1,2,3]": the values comma-separated in brackets. */
    public static String formatLongArray(long[] values) {
        // Example: {1, 2, 3} gives "[1,2,3]", and a null array gives "null".
        return Arrays.toString(values).replace(" ", "");
    }

    public static String formatIntArray(int[] values) {
        return Arrays.toString(values).replace(" ", "");
    }

    /** Whether logs may be exported now, by Config's exportNetworkType (0 Wi-Fi, 1 also Ethernet, 2 any network). */
    public static boolean isWifiConnected(Context context, int exportNetworkType) {
        // A value of 2 or more accepts any connected network, while 1 passes true as
        // CellSignalReader's second argument and anything below 1 passes false.
        if (exportNetworkType >= 2) {
            return isOnline(context);
        }
        return app.telemetry.CellSignalReader.isWifiConnected(context, exportNetworkType == 1);
    }

    /**
     * Starts an export: the database file goes into files/TEMPZIP.zip as the one entry
     * "<table>_<startSeconds>.sqlite", startSeconds being the start of the exported period.
     */
    public static void markExportStarted(Context context, String table, long startSeconds) throws java.io.IOException {
        // The output is opened first, so TEMPZIP.zip is created or emptied even when the database
        // file is missing and the input then fails.
        File zip = new File(context.getFilesDir(), "TEMPZIP.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip));
             java.io.InputStream in = new java.io.FileInputStream(context.getDatabasePath(table))) {
            // getDatabasePath treats table as the database's file name, so with table t and
            // startSeconds 3600 the entry is t_3600.sqlite.
            out.putNextEntry(new java.util.zip.ZipEntry(table + "_" + startSeconds + ".sqlite"));
            FileUtils.copy(in, out);
        }
    }

    // Media URL resolution and the collection timer
    /** Writes content to a new file in the cache folder; null when it cannot be written. */
    public static File createTempFile(String content, String name, Context context) {
        try {
            // name is used as the prefix, so it needs at least three characters, and a shorter one
            // throws so that null comes back. The null suffix gives .tmp.
            File file = File.createTempFile(name, null, context.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Any exception from close is dropped, not only IOException.
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    /** A random interval in [min, max]; min when max is not above it. */
    public static int pickInterval(int min, int max) {
        // Example: min 5 and max 10 call nextInt(6), giving a value from 5 to 10 inclusive.
        return max > min ? min + new Random().nextInt(max - min + 1) : min;
    }

    // SDK start and foreground tracking

    /** True when the device has a connected network. */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A null context, a missing service or no active network all give false.
        return info != null && info.isConnected();
    }

    /** Records the SDK as stopped, or as starting again. */
    public static void setStopped(Context context, boolean stopped) {
        // A true stopped stores NOT_STARTED, and false stores STARTING.
        app.telemetry.PrefsStore.setStringPref(context, "tut_sdk_state", stopped ? "NOT_STARTED" : "STARTING");
    }
}
