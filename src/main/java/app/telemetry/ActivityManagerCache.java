/*
 * Holds the application context taken from Config.context at construction, plus a static instance
 * slot and an ActivityManager field, both starting null.
 */
package app.telemetry;

import android.app.ActivityManager;
import android.content.Context;

import com.tutelatechnologies.sdk.framework.Config;

public class ActivityManagerCache {
    public static ActivityManagerCache instance = null;

    public final Context appContext;

    public ActivityManager activityManager = null;

    public ActivityManagerCache() {
        super();
        appContext = Config.context;
    }
}
