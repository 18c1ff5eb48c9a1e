/*
 * Drives the SDK's start-up and shutdown end to end under Robolectric, against a backend server
 * started once for the class. The tests cover initialize's checks, the deployment key request and
 * its retries, the job service starting and stopping the SDK, the hand-over of the start between
 * apps, foreground tracking, and the deployment config refresh. Each test follows the key status
 * through a receiver that records every status broadcast in statuses. Each test then advances the
 * SDK's own looper and the main looper with runUntil until its condition holds. Static state
 * outlives each test in the shared process, so setUp clears singletons and flags, and tearDown
 * opts out and unregisters the trigger.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.IJobCallback;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobServiceEngine;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import backend.BackendServer;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.ForegroundState;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.SdkController;
import com.tutelatechnologies.sdk.framework.ServiceState;
import com.tutelatechnologies.sdk.framework.TutelaSDKService;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

// The stand-in backend and the client both use the JDK's TLS.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class SdkLifecycleTest {
    /**
     * The key the tests initialize with; the hand-over test also expects it back in the request
     * broadcast.
     */
    static final String KEY = "zb8dkv0ehonctyu46l9b6uw0wa";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The delegate is cast to SdkInitializer, so the tests drive the same instance that the
     * provider holder uses.
     */
    final SdkInitializer sdk = (SdkInitializer) ProviderHolder.delegate;
    /**
     * Each key status broadcast appends its boolean here, and a missing extra counts as false.
     * Tests wait for true (key accepted) or false (refused).
     */
    final List<Boolean> statuses = new ArrayList<>();
    final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            statuses.add(intent.getBooleanExtra("SdkDeploymentKeyStatusExtra", false));
        }
    };

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void setUp() {
        // One Application a process: the singletons made in an earlier test hold its context.
        RemoteConfig.instance = null;
        BroadcastDispatcher.mainInstance = null;
        BroadcastDispatcher.backgroundInstance = null;
        // Other test classes mark the SDK running without starting it; here each test starts it.
        NetworkUtils.sdkRunning = false;
        // initialize refuses to run without these permissions; the first test denies some of them
        // one at a time.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The receiver is registered through the SDK's own helper and hears every
        // "SdkDeploymentKeyBroadcast".
        sdk.registerBroadcastReceiver(app, statusReceiver, new IntentFilter("SdkDeploymentKeyBroadcast"));
    }

    @After
    public void tearDown() {
        sdk.unregisterBroadcastReceiver(app, statusReceiver);
        // Opting out and unregistering the trigger undo what a test started. initInProgress and
        // configured are set back by hand because later tests expect them false, for example the
        // first job asserting configured turns true.
        sdk.optOut(app);
        SdkInitializer.unregisterTrigger(app);
        sdk.initInProgress = false;
        ServiceState.configured = false;
    }

    /** Runs the SDK's thread and the main looper, moving the clock on by stepMs a round, until done. */
    static void runUntil(BooleanSupplier done, long stepMs) throws InterruptedException {
        // At most 150 rounds. Each round moves the SDK looper's clock on by stepMs and runs what
        // is due, drains the main looper, and then sleeps 40 ms of real time so work on other
        // threads, such as network calls, can finish. With a stepMs of 1000, fake time can advance
        // up to 150 s.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(MainThreadExecutor.getLooper()).idleFor(Duration.ofMillis(stepMs));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
        // The SDK's thread runs on its own: the task that made done true finishes first.
        shadowOf(MainThreadExecutor.getLooper()).idle();
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    String state() {
        // The SDK's stored lifecycle state, or an empty string when it was never written.
        return PrefsStore.getStringPrefOrDefault(app, "tut_sdk_state", "");
    }

    boolean jobPending() {
        // Whether the job with id 11195028, the id the service's jobs use throughout these tests,
        // is still scheduled.
        return app.getSystemService(JobScheduler.class).getPendingJob(11195028) != null;
    }

    /**
     * Returns the message of the exception the call throws, and fails the test when it throws
     * none. The trailing return is never reached, because fail throws.
     */
    static String thrown(Runnable call) {
        try {
            call.run();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no exception");
        return null;
    }

    @Test
    public void initializeChecksThenStartsTheCrowdInit() throws Exception {
        Context notApp = app.getBaseContext();
        // The checks are hit one at a time: a base context instead of the application, the sample
        // key text, and then a denied phone-state permission. After coarse location is denied, the
        // message names fine location, and granting fine location alone lets the later calls pass.
        assertTrue(thrown(() -> sdk.initialize(KEY, notApp)).contains("not an application context"));
        assertTrue(thrown(() -> sdk.initialize("Your Tutela API Key", app)).contains("invalid API key"));
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(thrown(() -> sdk.initialize(KEY, app)).contains(Manifest.permission.READ_PHONE_STATE));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(thrown(() -> sdk.initialize(KEY, app)).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // An API-key failure less than 48 h ago holds the start back.
        SdkPrefs.saveLastFailTime(app, String.valueOf(System.currentTimeMillis() - 3600_000L));
        // A failure only one hour ago is inside the 48 h window, so getInitializingSdk stays -1
        // and no state is written.
        sdk.initialize(KEY, app);
        // initialize posts its work to the SDK's looper, so that looper is idled before checking.
        shadowOf(MainThreadExecutor.getLooper()).idle();
        assertEquals(-1, SdkPrefs.getInitializingSdk(app));
        assertEquals("", state());

        // A failure 49 h ago is past the window, so the start goes ahead: the state becomes
        // STARTING and the initializing SDK id is 16.
        SdkPrefs.saveLastFailTime(app, String.valueOf(System.currentTimeMillis() - 49 * 3600_000L));
        sdk.initialize(KEY, app);
        shadowOf(MainThreadExecutor.getLooper()).idle();
        assertEquals("STARTING", state());
        assertEquals(16, SdkPrefs.getInitializingSdk(app));
        // The start also sets dev_config_2 in the default prefs and sets the background location
        // mode to 1.
        assertTrue(app.getSharedPreferences(SdkPrefs.getDefaultPrefsName(app), 0).getBoolean("dev_config_2", false));
        assertEquals(1, SdkFlags.backgroundLocationMode);
        // DelayedStartTask starts the SDK after 3 s: the deployment key comes and the job is set.
        runUntil(() -> statuses.contains(true), 1000);
    }

    @Test
    public void aRefusedKeyIsAskedTwiceMoreThenFails() throws Exception {
        // SystemClock here follows Robolectric's clock, which the idleFor calls in runUntil move
        // on, so the difference measures the SDK's scheduled delays.
        long start = SystemClock.uptimeMillis();
        sdk.initialize("unknown-key", app);
        // Steps of 1000 ms let the 3 s start delay and the 2 s and 4 s retries fall due within a
        // few rounds.
        runUntil(() -> statuses.contains(false), 1000);
        // The delayed start (3 s), then asked again after 2 s and 4 s.
        assertTrue(SystemClock.uptimeMillis() - start >= 9000);
        // After the final refusal the state is NOT_STARTED, the retry counter is stored back as
        // "0", a fail time is saved in the multi-SDK prefs, and no job is scheduled.
        assertEquals("NOT_STARTED", state());
        assertEquals("0", SdkPrefs.getDefaultString(app, "GetDKFromKeyRetryAttempts"));
        assertFalse(SdkPrefs.getString(app, SdkPrefs.getMultiSdkPrefsName(app), "com.tutelatechnologies.Last_SDK_Fail_Time").isEmpty());
        assertFalse(jobPending());
    }

    @Test
    public void tokenCheckRefusesUnknownKeysAndRetriesAnUnreachableBackend() throws Exception {
        SdkInitializer.registerTrigger(app);
        // A token the backend never issued: the key is first marked expired, and then a false
        // status is broadcast. A step of 0 moves no fake time, so only work already due and the
        // real-time sleeps run.
        DeploymentKeyManager.startCheck(app, "not-issued", false, true);
        runUntil(() -> DeploymentKeyManager.isExpired(app), 0);
        runUntil(() -> statuses.contains(false), 0);

        statuses.clear();
        // Pointing the check URL at port 1 on the local host makes the request fail to connect,
        // which takes the retry path instead of a refusal.
        new PreferenceStore(app).putString("tut", "{\"tutDeploymentCheckUrl\":\"https://localhost:1/tokenCheck.php\"}");
        SdkInitializer.registerTrigger(app);
        long start = SystemClock.uptimeMillis();
        DeploymentKeyManager.startCheck(app, "not-issued", false, true);
        runUntil(() -> statuses.contains(false), 500);
        // Asked again after 2 s and 4 s, then the count starts over.
        assertTrue(SystemClock.uptimeMillis() - start >= 6000);
        // Once the retries are used up, DKRetryAttempts is saved back as "0".
        assertEquals("0", SdkPrefs.getDefaultString(app, "DKRetryAttempts"));
    }

    /** Plays the system: binds the service and starts its job; returns whether the job was finished. */
    AtomicBoolean runJob(TutelaSDKService service) {
        AtomicBoolean finished = new AtomicBoolean();
        // A dynamic proxy implements IJobCallback. compareAndSet turns finished true on the first
        // jobFinished call and never back, because later calls find it no longer false. Methods
        // that return boolean answer false, and all others return null.
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IJobCallback.class},
                (proxy, method, args) -> {
                    finished.compareAndSet(false, method.getName().equals("jobFinished"));
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        Binder binder = new Binder();
        // attachInterface makes the binder hand back the proxy locally, so callbacks from the job
        // reach it with no IPC.
        binder.attachInterface(callback, "android.app.job.IJobCallback");
        // The service is bound before its engine starts the job, with the same job id that
        // jobPending checks.
        service.onBind(new Intent());
        ((JobServiceEngine) service.engine).onStartJob(new JobParameters(binder, null, 11195028, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null));
        return finished;
    }

    @Test
    public void theServiceJobStartsTheSdkAndTheStopUndoesIt() throws Exception {
        // A fresh process: the first job restores what the last key check found and ends.
        SdkPrefs.putString(app, null, "lastKnownDKKey", "dk1");
        SdkPrefs.putString(app, null, "DKExpired", "false");
        TutelaSDKService service = Robolectric.buildService(TutelaSDKService.class).create().get();
        AtomicBoolean finished = runJob(service);
        runUntil(finished::get, 0);
        assertEquals("NOT_STARTED", state());
        assertFalse(NetworkUtils.sdkRunning);
        // The first job only configures the service: configured turns true, while the SDK stays
        // stopped.
        assertTrue(ServiceState.configured);

        // A second job on the same service starts the SDK with the restored key "dk1" and records
        // 16 as the last running SDK id.
        finished = runJob(service);
        runUntil(finished::get, 0);
        assertEquals("STARTED", state());
        assertTrue(NetworkUtils.sdkRunning && service.running && SdkFlags.isSdkStarted && Config.lifecycleRegistered);
        assertEquals("dk1", SdkPrefs.getDeploymentKey(app));
        assertEquals(16, SdkPrefs.getLastRunningSdkId(app));
        // The start registers the connectivity and Wi-Fi scan receivers, the controller's
        // schedule, the location receiver, the log exporter with its timer, and the "tusdk_7"
        // action receiver.
        Intent connectivity = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("android.net.wifi.SCAN_RESULTS")));
        assertTrue(shadowOf(app).hasReceiverForIntent(connectivity) && SdkController.isScheduled());
        assertTrue(LocationManager.receiverRegistered);
        assertTrue(DebugLog.sink instanceof LogExporter && Config.loggingEnabled && SdkController.exportTimer != null
                && BroadcastDispatcher.getInstance(app).actionReceivers.containsKey("tusdk_7"));

        // Running SessionUpdateTask directly stops the SDK here, and each item set up by the start
        // is checked to be undone.
        new SessionUpdateTask().run();
        assertFalse(SdkController.exportTimer != null || BroadcastDispatcher.getInstance(app).actionReceivers.containsKey("tusdk_7"));
        assertFalse(NetworkUtils.sdkRunning || service.running || SdkFlags.isSdkStarted || Config.lifecycleRegistered);
        assertFalse(shadowOf(app).hasReceiverForIntent(connectivity) || SdkController.isScheduled());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.net.wifi.SCAN_RESULTS"))
                || LocationManager.receiverRegistered);
        assertEquals("NOT_STARTED", state());

        // With the periodic job scheduled again, TestStartTask brings the SDK and the service back
        // to running.
        app.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(11195028, new ComponentName(app, TutelaSDKService.class))
                .setPeriodic(15 * 60 * 1000L).build());
        new TestStartTask(sdk, app).run();
        runUntil(() -> NetworkUtils.sdkRunning && service.running, 0);
    }

    @Test
    public void anotherAppHandsTheStartOverWithTusdk45() throws Exception {
        // Seeds the multi-SDK prefs as if SDK id 7 were last running and initialized, with 16
        // ranked ahead of 7 in the priority list.
        String multi = SdkPrefs.getMultiSdkPrefsName(app);
        SdkPrefs.putString(app, multi, "LastRunningSDKIdPref", "7");
        SdkPrefs.putString(app, multi, "InitializationSDKIdList", "7");
        SdkPrefs.putString(app, multi, "PrioritySDKIdList", "16,7");
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The job is already scheduled when initialize runs, so this app does not start on its own
        // and asks for the start instead.
        jobs.schedule(new JobInfo.Builder(11195028, new ComponentName(app, TutelaSDKService.class)).setPeriodic(15 * 60 * 1000L).build());
        // initialize registers a start receiver and then broadcasts a "tusdk_44" request carrying
        // KEY in "tusdk_46".
        SdkInitializer.initialize(sdk, app, KEY, "thecrowd", false);
        assertTrue(sdk.startReceiverRegistered);
        runUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "tusdk_44".equals(i.getAction())), 1000);
        // The first request is taken so that its "tusdk_49" extra can be echoed back in the
        // answer.
        Intent request = shadowOf(app).getBroadcastIntents().stream().filter(i -> "tusdk_44".equals(i.getAction())).findFirst().get();
        assertEquals(KEY, request.getStringExtra("tusdk_46"));

        // The other app stops its service and answers for this package with a key of its own:
        // the start still registers this app's key.
        jobs.cancel(11195028);
        app.sendBroadcast(new Intent("tusdk_45").putExtra("tusdk_49", request.getStringExtra("tusdk_49"))
                .putExtra("NAT_10", "otherappkey").putExtra("NAT_11", "thecrowd").putExtra("NAT_12", false));
        // Once the key status turns true, the start receiver is unregistered and the job cancelled
        // above is scheduled again.
        runUntil(() -> statuses.contains(true), 500);
        assertFalse(sdk.startReceiverRegistered);
        assertTrue(jobPending());
    }

    @Test
    public void foregroundTrackingFollowsActivitiesAndShutdownStops() throws Exception {
        // Starts the SDK directly with a key, without initialize, so that foreground tracking runs
        // against a started SDK.
        SdkController.startSdk(app, "dk1");
        // setup drives the activity to resumed, which the tracker records as state 1.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        runUntil(() -> ForegroundTracker.activityStates.containsValue(1), 0);
        assertFalse(ForegroundTracker.isInBackground(app));
        // Stopping the activity moves the tracker to BACKGROUND, leaves a session pending, and
        // saves a positive dev_config_3 value.
        activity.stop();
        runUntil(() -> ForegroundTracker.state == ForegroundState.BACKGROUND.getValue(), 0);
        assertTrue(ForegroundTracker.sessionPending);
        assertTrue(SdkPrefs.getLong(app, "dev_config_3") > 0);
        // The events are cleared so that only those from the return to the foreground are checked.
        SdkController.events.clear();
        activity.start();
        runUntil(() -> !ForegroundTracker.sessionPending, 0);
        // Back in the foreground, the running SDK enters it: trigger, timer and foreground location.
        assertEquals(ForegroundState.FOREGROUND.getValue(), ForegroundTracker.state);
        assertTrue(SdkController.events.stream().anyMatch(e -> e.startsWith("OnEnteringForeground@")));
        assertTrue(SdkController.isScheduled() && LocationManager.receiverRegistered);
        // The foreground location interval is 60000 ms.
        assertEquals(60000L, Config.locationService.activeInterval);

        // The shutdown broadcast stops the SDK and clears the lifecycle callbacks.
        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        runUntil(() -> !NetworkUtils.sdkRunning, 0);
        assertNull(Config.lifecycleCallbacks);
    }

    @Test
    public void deploymentRefreshAppliesOnlyAChangedConfig() throws Exception {
        // A created service is marked running by hand, since no job started it, so that applying a
        // config makes it send queued work.
        TutelaSDKService service = Robolectric.buildService(TutelaSDKService.class).create().get();
        SdkController.startSdk(app, "dk1");
        service.running = true;
        // Work an earlier test left on the network queue runs first: a runner still active would take the pending task.
        runUntil(() -> NetworkQueueExecutor.currentTag == null, 0);
        AtomicBoolean sent = new AtomicBoolean();
        synchronized (RequestQueue.queue) {
            // The task only sets sent, so sent shows whether the queue was drained after a
            // refresh.
            RequestQueue.queue.add(new NamedTask(() -> sent.set(true), "pending"));
        }
        // The config server does not know this key: nothing new, so nothing is applied.
        new DeploymentRefreshTask(app, true, false).run();
        // Idling the SDK looper runs anything the refresh posted; sent staying false shows nothing
        // was applied.
        shadowOf(MainThreadExecutor.getLooper()).idle();
        assertFalse(sent.get());
        // Without a download the stored config is applied: the service sends its pending work.
        new DeploymentRefreshTask(app, false, false).run();
        runUntil(sent::get, 0);
    }
}
