/*
 * Wraps SharedPreferences access for two files named from the package name, a default
 * configuration file and a multi-SDK file, and lazily creates one SimManager shared by the SIM
 * queries. Most readers and writers return null, an empty string or 0, or do nothing, when the
 * context is null, and every write uses commit, which writes synchronously. Id lists are stored as
 * comma-joined strings, read back through splitToList and written through join; sortPriorityIds
 * derives SortedPriorityIdList from the priority and initialization lists.
 */
package app.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.tutelatechnologies.sdk.framework.SimDetails;
import messages.MessageBuilder;
import strings.FileNames;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Collections;

public class SdkPrefs {
    public static String multiSdkPrefsName;
    public static SimManager simManager;

    /**
     * Creates the SimManager on first use and then recurses once, returning the cached instance
     * for every later call.
     */
    public static SimManager getSimManager(Context context) {
        if (simManager != null) {
            return simManager;
        }
        simManager = new SimManager(context);
        return getSimManager(context);
    }

    /**
     * A null context yields an empty file name instead of throwing.
     */
    public static String getDefaultPrefsName(Context context) {
        if (context == null) {
            return "";
        }
        return FileNames.build(context.getPackageName(), ":Configuration");
    }

    public static String getMultiSdkPrefsName(Context context) {
        if (context == null) {
            return "";
        }
        return FileNames.build(context.getPackageName(), "MultiSDKPrefsFileName");
    }

    /**
     * A null fileName selects the default configuration file; mode 0 is MODE_PRIVATE.
     */
    public static void putString(Context context, String fileName, String key, String value) {
        if (context == null) {
            return;
        }
        String prefsName = fileName != null ? fileName : getDefaultPrefsName(context);
        SharedPreferences.Editor preferenceEditor = context.getSharedPreferences(prefsName, 0).edit();
        preferenceEditor.putString(key, value);
        preferenceEditor.commit();
    }

    public static void putDefaultString(Context context, String key, String value) {
        putString(context, null, key, value);
    }

    public static void putLong(Context context, String key, long value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor preferenceEditor = context.getSharedPreferences(getDefaultPrefsName(context), 0).edit();
        preferenceEditor.putLong(key, value);
        preferenceEditor.commit();
    }

    public static String getString(Context context, String fileName, String key) {
        if (context == null) {
            return null;
        }

        String prefsName = fileName != null ? fileName : getDefaultPrefsName(context);
        return context.getSharedPreferences(prefsName, 0).getString(key, null);
    }

    public static String getDefaultString(Context context, String key) {
        return getString(context, null, key);
    }

    /**
     * Returns 0 both for a null context and for a missing key, so a stored 0 cannot be told apart
     * from no value.
     */
    public static long getLong(Context context, String key) {
        if (context == null) {
            return 0;
        }
        return context.getSharedPreferences(getDefaultPrefsName(context), 0).getLong(key, 0);
    }

    /**
     * Opens an editor and commits only when the key is present in the default file.
     */
    public static void removePref(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(getDefaultPrefsName(context), 0);
        if (sharedPreferences.contains(key)) {
            SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
            preferenceEditor.remove(key);
            preferenceEditor.commit();
        }
    }

    public static String getLastKnownDkKey(Context context) {
        return getDefaultString(context, "lastKnownDKKey");
    }

    public static String getDeploymentKey(Context context) {
        return getDefaultString(context, "DeploymentKey");
    }

    /** Stores the device id in the SDK's default preferences. */
    public static void putDeviceId(Context context, String deviceId) {
        putString(context, null, "DeviceId", deviceId);
    }

    /** The stored device id, or null. */
    public static String getDeviceId(Context context) {
        return getDefaultString(context, "DeviceId");
    }

    /**
     * Counts as multi-SIM only when the SimManager has more than one valid SIM.
     */
    public static boolean isMultiSim(Context context) {
        return getSimManager(context).validSimCount > 1;
    }

    public static int getPhoneCount(Context context) {
        return getSimManager(context).phoneCount;
    }

    public static SimDetails getCurrentSim(Context context) {
        return getSimManager(context).currentSim;
    }

    /**
     * Returns an empty list when InitializationSDKIdList is missing or empty.
     */
    public static ArrayList<String> getInitializationSdkIds(Context context) {
        return splitToList(getString(context, getMultiSdkPrefsName(context), "InitializationSDKIdList"));
    }

    public static void saveInitializationSdkIds(Context context, ArrayList<String> sdkIds) {
        String joinedIds = join(sdkIds);
        putString(context, getMultiSdkPrefsName(context), "InitializationSDKIdList", joinedIds);
    }

    /**
     * Keeps priority order while dropping ids missing from the initialization list and later
     * duplicates: priority b,a,c,a with initialization a,b becomes b,a,a after retainAll and b,a
     * after the LinkedHashSet, which is then joined and stored; an empty result is stored as an
     * empty string.
     */
    public static void sortPriorityIds(Context context) {
        ArrayList<String> initializationIds = getInitializationSdkIds(context);
        ArrayList<String> prioritySdkIds = splitToList(getString(context, getMultiSdkPrefsName(context), "PrioritySDKIdList"));
        prioritySdkIds.retainAll(initializationIds);
        ArrayList<String> uniqueIds = new ArrayList<>(new LinkedHashSet<>(prioritySdkIds));
        String result = join(uniqueIds);
        putString(context, getMultiSdkPrefsName(context), "SortedPriorityIdList", result);
    }

    /**
     * Returns -1 when no value is stored; a stored value that is not an integer makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int getInitializingSdk(Context context) {
        String name = getString(context, getMultiSdkPrefsName(context), "InitializingSDKPref");
        if (name == null) {
            return -1;
        }
        return Integer.parseInt(name);
    }

    public static void saveInitializingSdk(Context context, int slot) {
        putString(context, getMultiSdkPrefsName(context), "InitializingSDKPref", String.valueOf(slot));
    }

    /**
     * Same rule as getInitializingSdk: -1 when unset, NumberFormatException on a non-integer
     * value.
     */
    public static int getLastRunningSdkId(Context context) {
        String sdkId = getString(context, getMultiSdkPrefsName(context), "LastRunningSDKIdPref");
        if (sdkId == null) {
            return -1;
        }
        return Integer.parseInt(sdkId);
    }

    public static void saveLastFailTime(Context context, String failTime) {
        putString(context, getMultiSdkPrefsName(context), "com.tutelatechnologies.Last_SDK_Fail_Time", failTime);
    }

    /**
     * Null or an empty string gives an empty list; String.split drops trailing empty parts, so
     * "a,b," gives [a, b], while inner empty parts survive, so "a,,b" gives [a, , b].
     */
    public static ArrayList<String> splitToList(String input) {
        ArrayList<String> idList = new ArrayList<>();

        if (input == null) {
            return idList;
        }

        String[] ids = input.split(",");
        if (ids.length == 1) {
            if (ids[0].equals("")) {
                return idList;
            }
        }
        Collections.addAll(idList, ids);

        return idList;
    }

    /**
     * The first element starts the string and each later one is combined with the string so far
     * and a comma through MessageBuilder.concat; a single element comes back unchanged and an
     * empty list gives an empty string.
     */
    public static String join(ArrayList<String> arrayList) {
        boolean first = true;
        String resultString = "";
        for (String element : arrayList) {
            if (first) {
                resultString = element;
            } else {
                resultString = MessageBuilder.concat(resultString, ",", element);
            }
            first = false;
        }
        return resultString;
    }
}
