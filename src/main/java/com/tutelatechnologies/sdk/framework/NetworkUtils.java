package com.tutelatechnologies.sdk.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers of the SDK: package versions, JSON lists, network and file state.
 */
public class NetworkUtils {
    // Preferences and app info (issue 3)
    public static boolean sdkRunning;

    /** The version code, read as the long code from API 28 on. */
    @SuppressWarnings("deprecation")
    public static long getVersionCode(Context context, PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    public static ArrayList<String> toStringList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** An array of number arrays, such as [[1.0,2.0],[3.0,4.0]], as a list of Double[]. */
    public static ArrayList<Double[]> toDoubleArrayList(JSONArray array) throws JSONException {
        ArrayList<Double[]> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONArray item = array.getJSONArray(i);
            Double[] values = new Double[item.length()];
            for (int j = 0; j < item.length(); j++) {
                values[j] = item.getDouble(j);
            }
            list.add(values);
        }
        return list;
    }

    // Device state and histories (issue 8)
    /** Set once external storage may be measured; stays set for the process. */
    public static boolean externalStorageAccessible;

    /** Whether the app's manifest requests all of the given permissions. */
    public static boolean hasPermissionsDeclared(Context context, String[] permissions) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> requested = info.requestedPermissions == null ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
            return requested.containsAll(Arrays.asList(permissions));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The start of the UTC day of a time, in milliseconds. */
    public static long truncateToDay(long ms) {
        return ms - Math.floorMod(ms, 86400000L);
    }
}
