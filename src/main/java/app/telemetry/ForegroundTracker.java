/*
 * Tracks whether the host app is in the foreground by recording each activity's started or stopped
 * state in a static map from lifecycle callbacks. The callbacks post their work to
 * MainThreadExecutor, where handleAppStateChange decides the direction: entering background marks
 * a session pending and updates state, and returning to foreground with a pending session restarts
 * the SDK. When the map is empty, isInBackground falls back to process importance from
 * ActivityManager through getCurrentState. register installs the callbacks and a shutdown receiver
 * once, guarded by Config.lifecycleRegistered, and unregister removes both.
 */
package app.telemetry;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import app.error.SdkException;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.ForegroundState;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.SdkController;
import com.tutelatechnologies.sdk.framework.TriggerType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Set when a stopped activity is changing configuration, so that stop and the next activity
     * start both skip handleAppStateChange; the next start clears it.
     */
    public static boolean configChanging = false;
    /**
     * Set on every background transition by updateState and consumed on the next foreground
     * transition to restart the SDK.
     */
    public static boolean sessionPending = false;
    /**
     * Holds a ForegroundState int value; written by updateState and refreshState, read by
     * isBackground.
     */
    public static int state = ForegroundState.UNKNOWN.getValue();
    public static String logTag = "TNAT_SDK_BackgroundCheck";
    /**
     * Keyed by activity.toString(): 1 means started, 0 means stopped. Entries are overwritten but
     * never removed, so a stopped activity keeps a 0 entry.
     */
    public static HashMap<String, Integer> activityStates = new HashMap<String, Integer>();

    /**
     * Stops the SDK when either shutdown action arrives; register delivers it on
     * MainThreadExecutor.handler.
     */
    public static BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {

        public String shutdownAction = "android.intent.action.ACTION_SHUTDOWN";
        public String quickbootAction = "android.intent.action.QUICKBOOT_POWEROFF";

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(shutdownAction) ||
                    intent.getAction().equals(quickbootAction)) {
                DebugLog.logInfo(logTag, "Phone is shutting down");
                SdkController.stopSdk(true, false, true, false);
            }


        }
    };

    /**
     * Each new instance replaces the shared static map, discarding states recorded earlier.
     */
    public ForegroundTracker() {
        activityStates = new HashMap<String, Integer>();
    }

    /**
     * Register the {@link ForegroundTracker} in the given application context via
     * {@link Application#registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks)}
     * and listen for the device shutting down.
     *
     * @throws SdkException in the event the context passed in is not an {@link Application}.
     */
    public static void register(Context context, ForegroundTracker tracker) throws SdkException {
        // A non-Application context throws; an already registered tracker makes this a silent
        // no-op. If receiver registration fails it is only logged, and the lifecycle callbacks
        // stay registered.
        if (context instanceof Application) {
            if (!Config.lifecycleRegistered) {
                ((Application) context).registerActivityLifecycleCallbacks(tracker);
                Config.lifecycleRegistered = true;


                try {

                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.intent.action.ACTION_SHUTDOWN");
                    filter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
                    context.registerReceiver(shutdownReceiver, filter, null, MainThreadExecutor.handler);

                } catch (Exception e) {
                    DebugLog.logThrowable(logTag, e.getMessage(), e);
                }


            }
        } else {
            throw new SdkException("Context passed into SDK is missing or not an application context.");
        }
    }

    /**
     * Unregister the {@link ForegroundTracker} from the given application context via
     * {@link Application#unregisterActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks)}.
     *
     * @throws SdkException in the event the context passed in is not an {@link Application}.
     */
    public static void unregister(Context context, ForegroundTracker tracker) throws SdkException {
        if (context instanceof Application) {
            // Only acts when registered; also clears Config.lifecycleCallbacks, and a failing
            // receiver removal is only logged.
            if (Config.lifecycleRegistered) {
                ((Application) context).unregisterActivityLifecycleCallbacks(tracker);
                Config.lifecycleRegistered = false;
                Config.lifecycleCallbacks = null;

                try {
                    context.unregisterReceiver(shutdownReceiver);
                } catch (Exception e) {
                    DebugLog.logThrowable(logTag, "Unregister shutdown: " + e.getMessage(), e);
                }


            }
        } else {
            throw new SdkException("Context passed into SDK is missing or not an application context.");
        }
    }

    /**
     * This function finds if any of the activities are in app.
     *
     * @param context the app context.
     * @return True if app is in the background
     */
    public static boolean isInBackground(Context context) {
        // Any entry equal to 1 means foreground. For example {A: 0, B: 1} gives false and {A: 0}
        // gives true; an empty map uses process importance, where UNKNOWN counts as background.
        boolean isBackground = true;
        if (!activityStates.isEmpty()) {
            for (Map.Entry<String, Integer> item : activityStates.entrySet()) {
                if (item.getValue() == 1) {
                    isBackground = false;
                    break;
                }
            }
        } else {
            isBackground = getCurrentState(context) != ForegroundState.FOREGROUND.getValue();
        }
        return isBackground;
    }

    /**
     * @return True if the SDK is currently in the background, False if not.
     */
    public static boolean isBackground() {
        // Uses the cached state only, so UNKNOWN also reads as background.
        return state != ForegroundState.FOREGROUND.getValue();
    }

    public static void handleAppStateChange() {

        try {

            if (isInBackground(Config.appContext)) {
                DebugLog.logAtLevel(LogLevel.INFO.level, logTag, "Application has entered background", null);
                // sessionPending takes whether the SDK is started, but updateState then sets it
                // true regardless.
                ForegroundTracker.sessionPending = SdkFlags.isSdkStarted;
                ForegroundTracker.updateState(true, false);
            } else {

                if (ForegroundTracker.sessionPending) {
                    ForegroundTracker.sessionPending = false;

                    // An empty deployment key is reloaded from preferences before restarting.
                    if (Config.deploymentKey.equals("")) {
                        Config.deploymentKey = SdkPrefs.getDeploymentKey(Config.appContext);
                    }
                    SdkController.startSdk(Config.appContext, Config.deploymentKey);
                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With force, only the pending flag is touched and the method returns without changing state,
     * writing the timestamp or notifying the SDK; refreshState relies on this after setting state
     * itself.
     */
    public static void updateState(boolean isBackground, boolean force) {

        if (isBackground) {
            ForegroundTracker.sessionPending = true;
        }

        if (force) {
            return;
        }

        state = isBackground ?
                ForegroundState.BACKGROUND.getValue() :
                ForegroundState.FOREGROUND.getValue();


        // Stores the transition time in seconds since the epoch.
        long currentTime = System.currentTimeMillis() / 1000;
        SdkPrefs.putLong(Config.appContext, "dev_config_3", currentTime);

        // While started: refresh telephony, and on foreground record a trigger and schedule if not
        // yet scheduled; updateServices runs in both directions.
        if (SdkFlags.isSdkStarted) {
            TelephonyProvider.getInstance().refresh();

            if (state == ForegroundState.FOREGROUND.getValue()) {
                SdkController.recordTrigger(System.currentTimeMillis(), true, TriggerType.OnEnteringForeground, Config.sessionKey, null);

                if (!SdkController.isScheduled()) {
                    SdkController.schedule();
                }
            }

            SdkController.updateServices();
        }

    }

    public static boolean shouldReport(int state) {

        // True only for BACKGROUND, and then only if background location is not allowed (mode not
        // 1), the background check is disabled, or the device is offline. FOREGROUND and UNKNOWN never report.
        return (state == ForegroundState.BACKGROUND.getValue() &&
                (SdkFlags.backgroundLocationMode != 1 ||
                        Config.getSettings().backgroundCheckDisabled ||
                        !NetworkUtils.isOnline(Config.appContext)));

    }

    /**
     * On API above 22 the first returned process is taken whatever its name; earlier, only the one
     * matching the package name. Importance FOREGROUND, or FOREGROUND_SERVICE on 23+, maps to
     * FOREGROUND, other importances to BACKGROUND; a null or empty list or no match gives UNKNOWN.
     */
    public static int getCurrentState(Context context) {

        int result = ForegroundState.UNKNOWN.getValue();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager != null ? activityManager.getRunningAppProcesses() : null;

        if (appProcesses != null && appProcesses.size() > 0) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (Build.VERSION.SDK_INT > 22 || appProcess.processName.equalsIgnoreCase(context.getPackageName())) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                            Build.VERSION.SDK_INT >= 23 && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE) {
                        result = ForegroundState.FOREGROUND.getValue();
                    } else {
                        result = ForegroundState.BACKGROUND.getValue();
                    }


                    break;
                }
            }
        }

        return result;
    }


    public static void refreshState(Context context) {

        // Assigns state directly, then calls updateState with force so only sessionPending
        // changes.
        state = getCurrentState(context);
        ForegroundTracker.updateState(state != ForegroundState.FOREGROUND.getValue(), true);

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {


        // configChanging is cleared after the check, so exactly one start following a
        // configuration change is skipped.
        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    activityStates.put(activity.toString(), 1);
                    if (!configChanging) {
                        handleAppStateChange();
                    }
                    configChanging = false;


                } catch (Exception e) {
                    DebugLog.logThrowable("onActivityStarted", "Error in onActivityStarted: " +  e.getMessage(), e);
                }

            }
        });
    }


    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

        MainThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 0 is recorded before the check so isInBackground sees this stop; this
                    // callback sets configChanging but never clears it.
                    activityStates.put(activity.toString(), 0);

                    if (activity.isChangingConfigurations()) {
                        configChanging = true;
                    }


                    if (!configChanging) {
                        handleAppStateChange();
                    }
                } catch (Exception e){
                    DebugLog.logThrowable("onActivityStopped", "Error in onActivityStopped: " +  e.getMessage(), e);

                }

            }
        });
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
