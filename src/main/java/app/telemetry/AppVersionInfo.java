/*
 * Caches the host app's version as "versionName(versionCode)" in a static field, reading it from
 * the package manager only on a call that still finds the "-32768" marker and returning the cached
 * string otherwise.
 */
package app.telemetry;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.tutelatechnologies.sdk.framework.DefaultValues;
import com.tutelatechnologies.sdk.framework.Defaults;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

public class AppVersionInfo {
    public static final String unsetValue;
    public static String defaultValue;
    public static String versionName;

    static {
        DefaultValues defaults = Defaults.values;
        unsetValue = "-16384";
        defaultValue = "-16384";
        versionName = "-32768";
    }

    public static String getAppVersion(Context context) {
        DefaultValues defaults = Defaults.values;
        // If the package lookup throws, the marker stays in place and the next call tries again; a
        // successful lookup replaces it for good.
        if (versionName.equals("-32768")) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName + "(" + NetworkUtils.getVersionCode(context, pInfo) + ")";
            } catch (Exception ignored) {
            }
        }
        return versionName;
    }
}
