/*
 * Drives SDK start-up on a device where several apps may embed this SDK and share one slot, the
 * stored initializing-SDK id, which this code claims as 16 and frees as -1. initialize validates
 * the context, manifest service, permissions and location library, then posts CrowdInitTask.
 * CrowdInitTask asks checkInitAllowed whether id 16 may run and then starts either through
 * startSdk or through DelayedStartTask. startSdk either reuses the last known deployment key or
 * registers the API key; the answer comes back on initReceiver, which retries or calls
 * fetchFromKey. fetchFromKey registers dkReceiver and launches, and dkReceiver starts the service
 * or job and broadcasts the key status. Flags keep each receiver registered at most once, and
 * initInProgress stops overlapping registrations.
 */
package app.telemetry;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import app.error.SdkException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;
import com.tutelatechnologies.sdk.framework.TutelaSDKService;
import com.tutelatechnologies.sdk.framework.SdkChecks;
import com.tutelatechnologies.sdk.framework.ServiceJob;
import com.tutelatechnologies.sdk.framework.LegacySdk;
import com.tutelatechnologies.sdk.framework.SdkLauncher;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is responsible for validating pre-requisites for SDK initialization.
 * Upon validation, the SDK deployment task will be triggered utilizing the Tutela deployment key.
 */
public class SdkInitializer implements SdkCallback {
    /**
     * Variable to hold the Tutela background service, default is TutelaSDKService.class
     */
    public static Class serviceClass = TutelaSDKService.class;
    public static final String tag = SdkInitializer.class.getName();

    /**
     * BroadcastReceiver for starting/stopping the service.
     * The deployment key status is reported as failed if the service does not start in time.
     */
    public static final BroadcastReceiver dkReceiver = new BroadcastReceiver() {
        // Handles one key answer per registerTrigger call: it starts the service or job on
        // acceptance, waits for it, and reports the result.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver one-shot and clears
            // SdkFlags.isTriggerRegistered, so the next fetchFromKey can register it again.
            unregisterTrigger(context);
            try {
                // A missing NAT_7 extra counts as a rejected key.
                boolean keyAccepted = intent.getBooleanExtra("NAT_7", false);

                if (keyAccepted) {
                    // Below O the service is started directly, and a failing startService is
                    // swallowed; the poll below then decides the reported status.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        try {
                            Intent serviceIntent = new Intent(context.getApplicationContext(), serviceClass);
                            context.startService(serviceIntent);
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    } else {
                        int jobId = ServiceJob.JOB_ID;
                        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                        if (jobScheduler != null) {
                            // Any job under ServiceJob.JOB_ID is cancelled first, so the periodic
                            // job is built afresh from serviceClass.
                            jobScheduler.cancel(jobId);

                            ComponentName serviceName = new ComponentName(context, serviceClass);
                            JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);
                            builder.setPeriodic(15 * 60 * 1000L); // minimum 15 mins
                            jobScheduler.schedule(builder.build());
                        }
                    }

                    // The wait window is 5000 ms. With 250 ms sleeps that allows about 20 rechecks
                    // after the first check.
                    long serviceStartTimeMilliseconds = 1000 * 5;
                    long endTime = System.currentTimeMillis() + serviceStartTimeMilliseconds;
                    // Poll until the service runs or the start time is over
                    boolean serviceEnabled = isServiceRunning(context, true, true);
                    while (!serviceEnabled && System.currentTimeMillis() <= endTime) {
                        Thread.sleep(250);
                        serviceEnabled = isServiceRunning(context, true, true);
                    }
                    if (!serviceEnabled) {
                        // The start failure is recorded only when the window ran out with no
                        // matching service.
                        SdkChecks.recordServiceStarted(context, false);
                    }
                    // The status sent is whether the service was seen, so an accepted key whose
                    // service never appears is reported as false.
                    keyAccepted = serviceEnabled;
                } else {
                    // On a rejected key the slot is freed, the job stopped and the state set to
                    // NOT_STARTED before a false status goes out.
                    SdkPrefs.saveInitializingSdk(context, -1);
                    ServiceJob.stop(context);
                    PrefsStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
                }
                sendDeploymentKeyStatus(context, keyAccepted);
            } catch (Exception ex) {
                // Any exception here, including an interrupted sleep, is printed, and no status
                // broadcast is sent.
                ex.printStackTrace();
            }
        }
    };

    /**
     * Guards initReceiver. startSdk sets the flag when it registers the receiver, and initReceiver
     * clears it whenever it unregisters itself.
     */
    public boolean registered = false; // Only one broadcast receiver should be registered at a time.

    // Used to cycle between retry attempts
    public final int[] retryDelaysMs = {2000, 4000};

    // Crowd key holder
    public ServiceConfig crowdKeyHolder = new ServiceConfig("thecrowd", null);

    /**
     * Set by startSdk just before it registers the API key. fetchFromKey clears it, and so does
     * initReceiver when retries run out. While it is set, startSdk skips registration and
     * initialize skips its checks and the crowd start.
     */
    public volatile boolean initInProgress = false;
    /**
     * Receives the "tusdk_14" answer for the registration that startSdk begins. An enabled answer
     * goes on to fetchFromKey, a disabled one is retried up to retryDelaysMs.length times, and
     * anything else abandons the start.
     */
    public final BroadcastReceiver initReceiver = new BroadcastReceiver() {
        // Copies the settings into a new AppSettings and schedules a DeploymentKeyRetryTask. The
        // delay is picked by the stored retry count: 0 gives 2000 ms and 1 gives 4000 ms. If
        // anything throws, the exception is printed and no retry is scheduled.
        public final void retryInit(AppSettings appSettings) {
            try {
                AppSettings retryAppSettings = new AppSettings(appSettings.context, appSettings.projectId, appSettings.apiKey, appSettings.debugMode, appSettings.endpoint, appSettings.secure);

                // schedule retry task
                int numRetryAttempts = SdkInitializer.this.getRetryAttempts(retryAppSettings.context);
                MainThreadExecutor.schedule(
                        new DeploymentKeyRetryTask(SdkInitializer.this, retryAppSettings),
                        SdkInitializer.this.retryDelaysMs[numRetryAttempts]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable registerAppData = intent.getExtras().getSerializable("tusdk_15");

            try {
                // Only an AppSettings payload counts as an answer; null or any other type abandons
                // the start in the else branch.
                if (registerAppData instanceof AppSettings) {
                    AppSettings appSettings = (AppSettings) registerAppData;
                    if (appSettings.getEnabled()) {
                        // reset retry attempts & fetch deployment key from API key
                        SdkPrefs.putString(appSettings.context, null, "GetDKFromKeyRetryAttempts", "0");
                        DeploymentKeyManager.errorCodes = "";
                        SdkPrefs.putString(context, null, "lastApiKey", appSettings.apiKey);
                        // The AppSettings projectId is passed as the deployment key, which
                        // fetchFromKey stores as lastKnownDKKey. Together with the lastApiKey
                        // saved above, this lets a later startSdk with the same API key skip
                        // registration.
                        SdkInitializer.this.fetchFromKey(context, appSettings.projectId);
                    } else {
                        // Example: a stored count of 0 or 1 is below 2, so a retry is scheduled; a
                        // count of 2 means retries are used up.
                        int numRetryAttempts = retryDelaysMs.length;
                        int currentRetry = SdkInitializer.this.getRetryAttempts(appSettings.context);
                        if (currentRetry < numRetryAttempts) {
                            // Returning here skips the unregister at the end, so the receiver
                            // stays registered for the retried answer.
                            retryInit(appSettings);
                            return; // Exit after retry scheduling
                        }
                        // Once retries are used up, the counter and error codes are reset so the
                        // next initialize starts clean. initInProgress is cleared, a false status
                        // is sent (getEnabled is false on this path), and the slot is freed.
                        SdkPrefs.putString(appSettings.context, null, "GetDKFromKeyRetryAttempts", "0");
                        DeploymentKeyManager.errorCodes = "";
                        SdkInitializer.this.initInProgress = false;
                        PrefsStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
                        sendDeploymentKeyStatus(context, appSettings.getEnabled());
                        SdkPrefs.saveInitializingSdk(context, -1);
                    }
                } else {
                    // Default registration status
                    try {
                        // For an unrecognised payload the receiver, the slot and dkReceiver are
                        // all released, so nothing from this attempt stays registered.
                        if (registered) {
                            BroadcastDispatcher.getInstance(context).unregisterReceiver(initReceiver);
                            registered = false;
                        }
                    } catch (Exception e) {
                        // unregistering is best effort
                    }
                    SdkPrefs.saveInitializingSdk(context, -1);
                    if (SdkFlags.isTriggerRegistered) {
                        unregisterTrigger(context);
                    }
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // After an enabled answer or exhausted retries the receiver removes itself. Unregister
            // errors are ignored.
            try {
                if (registered) {
                    BroadcastDispatcher.getInstance(context).unregisterReceiver(initReceiver);
                    registered = false;
                }
            } catch (Exception e) {
                // unregistering is best effort
            }
        }
    };

    /**
     * Set when checkInitAllowed registers startReceiver for "tusdk_45", and cleared when
     * startReceiver fires for this package.
     */
    public boolean startReceiverRegistered = false;
    /** The start request that broadcastInit sends; startReceiver starts with its values. */
    public BackgroundTask startRequest;
    /**
     * Completes the handover that checkInitAllowed arranges while another app's service is
     * running: on a matching "tusdk_45" it starts this SDK one second later.
     */
    public final BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String otherPkgName = intent.getStringExtra("tusdk_49");
                String currentPkgName = context.getPackageName();
                // Broadcasts naming another package return early and leave the receiver registered
                // for a later matching one.
                if (!otherPkgName.equals(currentPkgName)) {
                    return;
                }

                if (startReceiverRegistered) {
                    if (startReceiver != null) {
                        // The receiver was registered through context.registerReceiver, not
                        // BroadcastDispatcher, so it is removed the same way.
                        context.unregisterReceiver(startReceiver);
                    }

                    //reset start receiver registered
                    startReceiverRegistered = false;
                }

                // The start takes the values of this app's own tusdk_44 request, not the ones the
                // sender put in NAT_10 to NAT_12.
                final String apiKey = startRequest.key;
                final String projectId = startRequest.username;
                final boolean useCallback = startRequest.debug;

                // If the slot holds any id other than 16, the stored preferences are cleared
                // before this SDK starts.
                int sdkId = SdkPrefs.getInitializingSdk(context);
                if (16 != sdkId) {
                    SdkInitializer.clearPrefs(context);
                }

                // The start runs 1000 ms later on MainThreadExecutor, and any exception from it is
                // dropped.
                MainThreadExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!useCallback) {
                                SdkInitializer.startSdk(SdkInitializer.this, apiKey, projectId, context);
                            } else {
                                SdkInitializer.startOrSkip(SdkInitializer.this, context, apiKey);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }, 1000L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Starts this SDK unless its own service is already running, either from the stored deployment
     * key or by registering the API key and waiting for initReceiver.
     */
    public static void startSdk(SdkInitializer initializer, String apiKey, String projectId, Context context) {
        // Check for running service by SDK type
        if (isServiceRunning(context, true, false)) {
            // A service already running for this package means there is nothing to start, so only
            // the slot is freed.
            SdkPrefs.saveInitializingSdk(context, -1);
        } else {
            String previousKey = SdkPrefs.getDefaultString(context, "lastApiKey");
            String lastKnownDk = SdkPrefs.getLastKnownDkKey(context);
            // Example: lastApiKey is "k1", the call passes "k1" and lastKnownDKKey is non-empty,
            // so fetchFromKey runs at once. A different key, or a missing or empty stored key,
            // goes to registration instead.
            if (previousKey != null && previousKey.equals(apiKey) && lastKnownDk != null && !lastKnownDk.equals("")) {
                initializer.fetchFromKey(context, lastKnownDk);
            } else if (!initializer.initInProgress) {
                // Register with service
                initializer.initInProgress = true;
                // If SdkChecks forbids the start, the attempt ends with NOT_STARTED and a false
                // status, and nothing is registered.
                if (!SdkChecks.isStartAllowed()) {
                    PrefsStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
                    sendDeploymentKeyStatus(context, false);
                } else {
                    // The receiver is registered before registerApp, so it is in place for the
                    // "tusdk_14" answer.
                    if (!initializer.registered) {
                        IntentFilter intentFilter = new IntentFilter("tusdk_14");
                        BroadcastDispatcher.getInstance(context).registerReceiver(initializer.initReceiver, intentFilter);
                        initializer.registered = true;
                    }
                    if (projectId != null) {
                        DeploymentKeyManager.registerApp(context, apiKey, projectId);
                    } else {
                        DeploymentKeyManager.registerApp(context, apiKey, null);
                    }
                }
            }
        }
    }

    /**
     * Decides whether id 16 may run, reading and updating shared multi-SDK preferences as it goes.
     * It may claim or free the slot, reset the id lists, or arrange a handover to startReceiver.
     * It returns true only when the slot is 16 or free and no matching service is running.
     */
    public static boolean checkInitAllowed(SdkInitializer initializer, Context context, String apiKey, String sdkName, boolean useCallback) {
        boolean initAllowed = false;
        boolean natSdkPresent = false;
        boolean hasSdkIdMethod;
        try {
            // If the class is absent, the lookup throws and natSdkPresent stays false, which lets
            // initialization continue. If the class is present, one public method whose name
            // contains "getSdkId" is enough.
            Class<?> natSdkClass = Class.forName("com.tutelatechnologies.nat.sdk.TNAT_SDK");
            natSdkPresent = true;
            hasSdkIdMethod = false;
            for (Method method : natSdkClass.getMethods()) {
                if (method.getName().contains("getSdkId")) {
                    hasSdkIdMethod = true;
                    break;
                }
            }
        } catch (Exception e) {
            hasSdkIdMethod = false;
        }
        // An installed NAT SDK without SDK ids blocks initialization
        if (natSdkPresent && !hasSdkIdMethod) {
            return initAllowed;
        }

        // A last running SDK whose class can no longer be loaded has its id list emptied and its
        // name blanked, so it stops holding priority.
        String lastRunningSdk = SdkPrefs.getString(context, SdkPrefs.getMultiSdkPrefsName(context), "LastRunningSDKNamePref");
        if (lastRunningSdk != null && !lastRunningSdk.equals("")) {
            try {
                Class.forName(lastRunningSdk);
            } catch (Exception e) {
                String emptyIdList = SdkPrefs.join(new ArrayList<>());
                SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context), "InitializationSDKIdList", emptyIdList);
                SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context), "LastRunningSDKNamePref", "");
            }
        }
        // Id 16 takes the slot only when the slot is free (-1).
        if (SdkPrefs.getInitializingSdk(context) == -1) {
            SdkPrefs.saveInitializingSdk(context, 16);
        }

        String lastFailTime = SdkPrefs.getString(context, SdkPrefs.getMultiSdkPrefsName(context), "com.tutelatechnologies.Last_SDK_Fail_Time");
        if (lastFailTime != null && !lastFailTime.equals("")) {
            // A failure time blocks initialization for 172800000 ms (48 hours). Example: a failure
            // at T blocks until T+172800000; at or after that, the failure time is cleared and the
            // check goes on.
            long nextInitTime = Long.parseLong(lastFailTime) + 172800000L;
            if (System.currentTimeMillis() < nextInitTime) {
                System.out.println("API key failure, next available init: " + nextInitTime);
                if (SdkPrefs.getInitializingSdk(context) == 16) {
                    SdkPrefs.saveInitializingSdk(context, -1);
                }
                return initAllowed;
            }
            SdkPrefs.saveLastFailTime(context, "");
        }
        // Adds id 16 to the initialization list; addSdkId re-sorts priorities only when the id was
        // new.
        initializer.addSdkId(context, 16);

        int activeSdkId = SdkPrefs.getInitializingSdk(context);
        ArrayList<String> priorityIds = SdkPrefs.splitToList(SdkPrefs.getString(context, SdkPrefs.getMultiSdkPrefsName(context), "SortedPriorityIdList"));
        // && binds tighter than ||. An empty priority list defers to any other id in the slot, and
        // a non-empty list defers unless its first entry is "16". Example: ["4","16"] is true,
        // ["16","4"] is false, and an empty list with slot 4 is true.
        boolean otherSdkHasPriority = priorityIds.isEmpty() && activeSdkId != -1 && 16 != activeSdkId
                || !priorityIds.isEmpty() && !priorityIds.get(0).equals(String.valueOf(16));
        if (otherSdkHasPriority) {
            String behaviorTime = SdkPrefs.getString(context, SdkPrefs.getMultiSdkPrefsName(context), "LAST_RUNNING_SDK_BEHAVIOR_TIME");
            long lastBehaviorTime;
            if (behaviorTime == null) {
                lastBehaviorTime = -1L;
            } else {
                lastBehaviorTime = Long.parseLong(behaviorTime);
            }
            // With no stored behaviour time the check always defers. Otherwise it defers for
            // 259200000 ms (72 hours) after that time. After that window the id list is reset to
            // hold only 16, and the check goes on.
            if (lastBehaviorTime == -1L || System.currentTimeMillis() < 259200000L + lastBehaviorTime) {
                if (SdkPrefs.getInitializingSdk(context) == 16) {
                    SdkPrefs.saveInitializingSdk(context, -1);
                }
                return initAllowed;
            }
            String emptyIdList = SdkPrefs.join(new ArrayList<>());
            SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context), "InitializationSDKIdList", emptyIdList);
            initializer.addSdkId(context, 16);
        }

        int currentSdkId = SdkPrefs.getInitializingSdk(context);
        // Only a slot holding 16 or -1 continues; another id in the slot leaves the result false.
        if (16 == currentSdkId || currentSdkId == -1) {
            long currentTimeMillis = System.currentTimeMillis();
            // This timestamp is the behaviour time that the 72-hour check above reads.
            SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context), "LAST_RUNNING_SDK_BEHAVIOR_TIME", String.valueOf(currentTimeMillis));
            SdkPrefs.saveInitializingSdk(context, 16);
            // With both flags false, a matching service in any package counts as running.
            if (isServiceRunning(context, false, false)) {
                // If the last running id is 16, this SDK's own service is already up, so the slot
                // is freed and nothing starts.
                if (SdkPrefs.getLastRunningSdkId(context) == 16) {
                    SdkPrefs.saveInitializingSdk(context, -1);
                } else if (!SdkPrefs.splitToList(SdkPrefs.getString(context, SdkPrefs.getMultiSdkPrefsName(context), "SortedPriorityIdList")).isEmpty()) {
                    // When another SDK's service runs and a priority list exists, the start is
                    // handed over. The request is stored for startReceiver, the receiver listens
                    // for "tusdk_45", and the request runs after 3200 ms above N_MR1 or 50 ms
                    // below. The method still returns false.
                    initializer.startRequest = new BackgroundTask(initializer, context, apiKey, sdkName, useCallback);
                    try {
                        IntentFilter intentFilter = new IntentFilter("tusdk_45");
                        context.registerReceiver(initializer.startReceiver, intentFilter, null, MainThreadExecutor.handler);
                        initializer.startReceiverRegistered = true;
                    } catch (Exception e) {
                        System.out.println("Unexpected exception during BroadcastReceiver registration.");
                    }
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                        MainThreadExecutor.schedule(initializer.startRequest, 3200L);
                    } else {
                        MainThreadExecutor.schedule(initializer.startRequest, 50L);
                    }
                } else {
                    SdkPrefs.saveInitializingSdk(context, -1);
                }
            } else {
                // With no service running, the preferences left by a different last running SDK
                // are cleared before the start is allowed.
                int runningSdkId = SdkPrefs.getLastRunningSdkId(context);
                if (16 != runningSdkId && runningSdkId != -1) {
                    clearPrefs(context);
                }
                initAllowed = true;
            }
        }
        return initAllowed;
    }

    /**
     * Starts without API-key registration: the given key goes straight to fetchFromKey as the
     * deployment key, unless this package's service is already running.
     */
    public static void startOrSkip(SdkInitializer initializer, Context context, String key) {
        if (isServiceRunning(context, true, false)) {
            SdkPrefs.saveInitializingSdk(context, -1);
        } else {
            initializer.fetchFromKey(context, key);
        }
    }

    /**
     * Sent through context.sendBroadcast, unlike the status sends that use BroadcastDispatcher.
     * The tusdk_49 extra carries the sender's package name, the value that startReceiver compares
     * with its own.
     */
    public static void broadcastInit(SdkInitializer initializer, Context context, String apiKey, String projectId, boolean useCallback) {
        Intent startIntent = new Intent("tusdk_44");
        startIntent.putExtra("tusdk_46", apiKey);
        startIntent.putExtra("tusdk_47", projectId);
        startIntent.putExtra("tusdk_48", useCallback);
        startIntent.putExtra("tusdk_49", context.getPackageName());
        context.sendBroadcast(startIntent);
    }

    /**
     * The shared SdkFlags flag keeps dkReceiver registered at most once, however many fetchFromKey
     * calls run.
     */
    public static void registerTrigger(Context context) {
        if (!SdkFlags.isTriggerRegistered) {
            IntentFilter intentFilter = new IntentFilter("NAT_6");
            BroadcastDispatcher.getInstance(context).registerReceiver(dkReceiver, intentFilter);
            SdkFlags.isTriggerRegistered = true;
        }
    }

    /**
     * The flag is cleared only after a successful unregister. Failures are printed and leave the
     * flag set.
     */
    public static void unregisterTrigger(Context context) {
        try {
            if (SdkFlags.isTriggerRegistered) {
                BroadcastDispatcher.getInstance(context).unregisterReceiver(dkReceiver);
                SdkFlags.isTriggerRegistered = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clear preferences of previous SDK.
     */
    public static void clearPrefs(Context context) {
        // All three preference files are emptied with commit, which writes synchronously, so they
        // are empty before this returns.
        SharedPreferences oldPrefs = context.getSharedPreferences("com.Tutela.NAT.SDK", Context.MODE_PRIVATE);
        oldPrefs.edit().clear().commit();
        String defPrefsName = SdkPrefs.getDefaultPrefsName(context);
        SharedPreferences prefs2 = context.getSharedPreferences(defPrefsName, Context.MODE_PRIVATE);
        prefs2.edit().clear().commit();
        prefs2 = context.getSharedPreferences("TUCPPSharedPreferences", Context.MODE_PRIVATE);
        prefs2.edit().clear().commit();
    }

    /**
     * Reports whether a matching service runs, from the running-service list below O and from the
     * job schedule at O and above.
     */
    public static boolean isServiceRunning(Context context, boolean ignoreInstance, boolean exactMatch) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below O the method answers true whenever it cannot tell: no ActivityManager, a
            // failing query or a null list.
            boolean isRunning = true;
            Class serviceClass = SdkInitializer.serviceClass;

            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return isRunning;
            }

            List<ActivityManager.RunningServiceInfo> runningServices;
            try {
                runningServices = manager.getRunningServices(Integer.MAX_VALUE);
            } catch (Exception e) {
                return isRunning;
            }

            if (runningServices == null) {
                return isRunning;
            }

            boolean processServices = true;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                if (!runningServices.isEmpty()) {
                    processServices = true;
                } else {
                    processServices = false;
                }
            } else {
                // On this path an empty service list also returns true.
                if (runningServices.isEmpty()) {
                    return isRunning;
                } else {
                    processServices = true;
                }
            }

            if (processServices) {
                for (ActivityManager.RunningServiceInfo service : runningServices) {
                    boolean isMatch = false;
                    // Example: with exactMatch, a service must contain serviceClass's full name
                    // and this app's package. Without it, the simple name or
                    // LegacySdk.servicePackage is enough, limited to this app's package when
                    // ignoreInstance is set.
                    if (exactMatch) {
                        isMatch = (service.service.getClassName().contains(serviceClass.getName())
                                && service.service.getPackageName().contains(context.getPackageName()));
                    } else {
                        isMatch = (service.service.getClassName().contains(serviceClass.getSimpleName())
                                || service.service.getClassName().contains(LegacySdk.servicePackage));
                        if (ignoreInstance) {
                            isMatch = isMatch && service.service.getPackageName().contains(context.getPackageName());
                        }
                    }
                    if (isMatch) {
                        return isRunning;
                    }
                }
            }

            isRunning = false;
            return isRunning;
        } else {
            // At O and above the answer comes from the job schedule, not from running services.
            return ServiceJob.isScheduled(context, ignoreInstance);
        }
    }

    /**
     * Sends the key status on the main-looper dispatcher that registerBroadcastReceiver uses. If
     * no dispatcher is returned, nothing is sent.
     */
    public static void sendDeploymentKeyStatus(Context context, boolean registered) {
        Intent deploymentKeyIntent = new Intent("SdkDeploymentKeyBroadcast");
        deploymentKeyIntent.putExtra("SdkDeploymentKeyStatusExtra", registered);
        BroadcastDispatcher broadcastDispatcher = BroadcastDispatcher.getInstanceForLooper(context, context.getMainLooper());
        if (broadcastDispatcher != null) {
            broadcastDispatcher.sendBroadcast(deploymentKeyIntent);
        }
    }

    /**
     * Reads the stored retry count. A missing value is written back as "0" and returns 0.
     */
    public final int getRetryAttempts(Context context) {
        // get retry attempts
        int numRetries = 0;

        String value = SdkPrefs.getDefaultString(context, "GetDKFromKeyRetryAttempts");
        if (value == null) {
            SdkPrefs.putString(context, null, "GetDKFromKeyRetryAttempts", "0");
        } else {
            numRetries = Integer.parseInt(value);
        }
        return numRetries;
    }

    /**
     * Launches with a deployment key. initInProgress is cleared first, so a later startSdk can
     * register again.
     */
    public final void fetchFromKey(Context context, String dkKey) {
        initInProgress = false;
        if (!SdkChecks.isStartAllowed()) {
            PrefsStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
            sendDeploymentKeyStatus(context, false);
            return;
        }
        // A null or empty key is not stored, so the launch below uses the key stored earlier.
        // Example: fetchFromKey(ctx, "") starts with the previous lastKnownDKKey.
        if (dkKey != null && !dkKey.equals("")) {
            SdkPrefs.putString(context, null, "lastKnownDKKey", dkKey);
        }
        // dkReceiver is registered before the launch, so it is already listening for NAT_6.
        registerTrigger(context);
        SdkLauncher.startWithKeyCheck(SdkPrefs.getLastKnownDkKey(context), context, true);
    }

    /**
     * Duplicate ids are ignored, so the list is written and re-sorted only when the id is new.
     */
    public final void addSdkId(Context context, int sdkId) {
        ArrayList<String> initIdList = SdkPrefs.getInitializationSdkIds(context);
        if (!initIdList.contains(String.valueOf(sdkId))) {
            initIdList.add(String.valueOf(sdkId));
            String initIdListStr = SdkPrefs.join(initIdList);
            SdkPrefs.putString(context, SdkPrefs.getMultiSdkPrefsName(context), "InitializationSDKIdList", initIdListStr);
            SdkPrefs.sortPriorityIds(context);
        }
    }

    /**
     * Initialize Tutela SDK
     *
     * @param apiKey  String associated with certified api integration
     * @param context Application Context
     */
    public void initialize(String apiKey, Context context) {
        try {
            // Failures are thrown as SdkException and rethrown unchecked at the end, so callers
            // see them without a throws clause.
            if (!(context instanceof Application)) {
                throw new SdkException("Context passed into SDK is missing or not an application context.");
            }
            if (!TutelaSDKService.class.isAssignableFrom(TutelaSDKService.class)) {
                throw new SdkException("The Service passed is NULL or is not extending TutelaSDKService.class.");
            }
            serviceClass = TutelaSDKService.class;

            // A false status is sent before both this throw and the missing-service throw, but not
            // before the permission throws.
            if (apiKey.equalsIgnoreCase("Your Tutela API Key")) {
                sendDeploymentKeyStatus(context, false);
                throw new SdkException("Your Tutela API Key is an invalid API key. Please initialize with a valid API key.");
            }

            // Zero services resolving for serviceClass means the manifest lacks its declaration.
            if (context.getPackageManager().queryIntentServices(new Intent(context, serviceClass), PackageManager.MATCH_DEFAULT_ONLY).size() <= 0) {
                sendDeploymentKeyStatus(context, false);
                throw new SdkException(String.format(Locale.ENGLISH, "Missing %s declaration. Please add the '%s' to your app manifest.", serviceClass.getSimpleName(), serviceClass.getName()));
            }

            // While a registration is in progress, the whole call is skipped, with no checks and
            // no start.
            if (!initInProgress) {
                // test for basic permission checks
                for (String permission : SystemLimits.permissions) {
                    boolean isNotPermitted;
                    // The location group entry passes with either coarse or fine permission. If
                    // the check throws, isNotPermitted stays true and the method throws.
                    if (permission.equals(Manifest.permission_group.LOCATION)) {
                        isNotPermitted = true;
                        try {
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                isNotPermitted = !SdkChecks.hasAnyPermission(context, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                            } else {
                                isNotPermitted = !(
                                        SdkChecks.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                                                SdkChecks.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                );
                            }
                        } catch (Exception ignored) {
                        }
                        if (isNotPermitted) {
                            throw new SdkException(
                                    "Missing Permission: " +
                                            "<uses-permission android:name=\"" + Manifest.permission.ACCESS_COARSE_LOCATION + "\"/> " +
                                            "or <uses-permission android:name=\"" + Manifest.permission.ACCESS_FINE_LOCATION + "\"/> " +
                                            "Please add it to the AndroidManifest.xml"
                            );
                        }
                    } else {
                        isNotPermitted = !SdkChecks.hasPermission(context, permission);
                        if (isNotPermitted) {
                            throw new SdkException("Missing Permission: <uses-permission android:name=\"" + permission + "\" /> Please add it to the AndroidManifest.xml");
                        }
                    }
                }

                // ensure availability of Google Play Services.
                boolean hasGooglePlayServices = false;
                try {
                    // Touching LocationServices.API throws NoClassDefFoundError when the location
                    // library is absent. That is caught, and then nothing is started and no error
                    // is raised.
                    Api<Api.ApiOptions.NoOptions> locationApi = LocationServices.API;
                    hasGooglePlayServices = true;
                } catch (Exception | NoClassDefFoundError locAPINA) {
                    System.out.println("com.google.android.gms.location.LocationServices NOT AVAILABLE.");
                }
                if (hasGooglePlayServices) {
                    SdkFlags.setBackgroundLocation(true);

                    MainThreadExecutor.post(new DevConfigSaver(context, true));

                    // trigger crowd init
                    MainThreadExecutor.post(new CrowdInitTask(context, "thecrowd", apiKey, false));
                }
            }
        } catch (Throwable throwable) {
            // Every Throwable, including errors, leaves unchanged through rethrow.
            throw rethrow(throwable);
        }
    }

    /**
     * Rethrows any throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased, so a checked exception passes through unchecked. The
        // RuntimeException return type lets the caller write "throw rethrow(t)".
        throw (T) throwable;
    }

    /**
     * Crowd initialization task
     */
    public class CrowdInitTask implements Runnable {
        public Context context;
        public String apiKey;

        public CrowdInitTask(Context context, String sdkName, String apiKey, boolean useCallback) {
            this.context = context;
            this.apiKey = apiKey;
        }

        @Override
        public void run() {
            try {
                // The multi-SDK check runs first, and a false result ends the start silently.
                boolean initAllowed = checkInitAllowed(SdkInitializer.this, context, apiKey, "thecrowd", false);

                if (!initAllowed) {
                    return;
                }
                // Start the SDK
                PrefsStore.setStringPref(context, "tut_sdk_state", "STARTING");
                // At N_MR1 and below, startSdk runs immediately. Above it, the job is prepared and
                // DelayedStartTask checks ServiceJob.startReady 3000 ms later.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                    startSdk(SdkInitializer.this, apiKey, "thecrowd", context);
                } else {
                    ServiceJob.prepareStart(context);
                    // start dependent SDKs
                    ServiceJob.delayedStartDone = false;
                    ServiceJob.checkStartReady(context);
                    long delay = 3000;
                    MainThreadExecutor.schedule(new DelayedStartTask(SdkInitializer.this, false, apiKey, context), delay);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the crowd initialization for the given SDK: the multi-SDK check, then the start.
     */
    public static void initialize(SdkInitializer initializer, Context context, String apiKey, String sdkName, boolean useCallback) {
        // Runs the task synchronously on the calling thread, unlike initialize(String, Context),
        // which posts it to MainThreadExecutor.
        initializer.new CrowdInitTask(context, sdkName, apiKey, useCallback).run();
    }

    /**
     * Stops the SDK's parts, its service and the service's job, and frees the multi-SDK lock.
     */
    @Override
    public void optOut(Context context) {
        ServiceJob.stop(context);
        PrefsStore.setStringPref(context, "tut_sdk_state", "NOT_STARTED");
        SdkPrefs.saveInitializingSdk(context, -1);
    }

    @Override
    public void setBackgroundLocation(Context context, boolean value) {
        // The flag changes at once, and the posted DevConfigSaver stores it later.
        SdkFlags.setBackgroundLocation(value);
        MainThreadExecutor.post(new DevConfigSaver(context, value));
    }

    /**
     * Registers on the dispatcher that sendDeploymentKeyStatus sends on.
     */
    @Override
    public void registerBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        BroadcastDispatcher.getInstanceForLooper(context, context.getMainLooper()).registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterBroadcastReceiver(Context context, BroadcastReceiver receiver) {
        // Uses the same main-looper dispatcher as registerBroadcastReceiver, so receivers
        // registered there are removed here.
        BroadcastDispatcher.getInstanceForLooper(context, context.getMainLooper()).unregisterReceiver(receiver);
    }

}
