/*
 * Runs one start of the app under Robolectric against a local BackendServer, which the companion
 * starts once for the class and stops after it. The test reads the Application's CompositeSdk and
 * checks the state that onCreate left. It then clears static singletons left by earlier tests and
 * drives consent, the scheduled SDK service and opt-out in turn. Between steps it polls with
 * runUntil, because work queued on the MainThreadExecutor and main loopers runs only when they are
 * idled. A finally block unregisters the test's receiver and resets the Remote Config threshold
 * and ServiceState.configured so later tests start from defaults.
 */
package meteor.test.and.grade.internet.connection.speed

import android.Manifest
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import app.sdk.SdkIds
import app.locator.ServiceLocators
import app.sdk.TutelaSdk
import app.signal.SignalSdk
import app.telemetry.BroadcastDispatcher
import app.telemetry.MainThreadExecutor
import app.telemetry.PrefsStore
import app.telemetry.ProviderHolder
import app.telemetry.RemoteConfig
import app.telemetry.SdkPrefs
import backend.BackendServer
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tutelatechnologies.sdk.framework.NetworkUtils
import com.tutelatechnologies.sdk.framework.SdkController
import com.tutelatechnologies.sdk.framework.ServiceState
import com.tutelatechnologies.sdk.framework.TutelaSDKService
import com.tutelatechnologies.sdk.framework.ServiceJob
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * The start: Robolectric creates the manifest's Application, whose onCreate initialises the app layer. Then the
 * user consents with Remote Config's threshold admitting this SDK version: TutelaSdk gets its deployment key from
 * the backend stand-in and schedules the SDK's service, which starts the SDK; opting out stops both SDKs. Prints
 * what it did.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    companion object {
        @JvmStatic @BeforeClass fun startBackend() = BackendServer.start()
        @JvmStatic @AfterClass fun stopBackend() = BackendServer.stop()
    }

    /**
     * Polls for up to 150 rounds; each round advances the MainThreadExecutor looper by one second
     * of clock time, drains the main looper and sleeps 40 ms of real time, and the final assert
     * fails the test if done never became true.
     */
    private fun runUntil(done: () -> Boolean) {
        for (i in 0 until 150) {
            if (done()) break
            shadowOf(MainThreadExecutor.getLooper()).idleFor(Duration.ofSeconds(1))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(40)
        }
        assertTrue(done())
    }

    @Test
    fun startInitialisesTheAppLayerAndConsentStartsTutela() {
        val app = RuntimeEnvironment.getApplication() as Application
        val sdk = app.sdk
        // Read before the main looper is idled, so it shows whether enabling already happened in
        // onCreate or waits for the queued work.
        val activeBeforeQueueRan = sdk.openSignalSdk.isEnabled()
        // Running the main looper's queue performs the queued enable, which is why isEnabled is
        // true afterwards but false above.
        shadowOf(Looper.getMainLooper()).idle()
        val id = sdk.getSdkId()
        println(
            """
            |Start: ${app.javaClass.name}.onCreate built CompositeSdk and called initialize()
            |OpenSignalSdk: initialised=${SignalSdk.isInitialised} (key kept as given, ${SignalSdk.key?.length} chars), state enabled=${ServiceLocators.main.sdkState().isSdkEnabled()}
            |OpenSignalSdk: ENABLE_SDK queued (active before the queue ran: $activeBeforeQueueRan), active now: ${sdk.openSignalSdk.isEnabled()}
            |SDK id: $id (version ${SdkIds.versionOf(id)})
            |Consent given: ${sdk.isConsentGiven()}; config check: ${sdk.isConfigStale()}: TutelaSdk not started
            """.trimMargin()
        )
        assertTrue(SignalSdk.isInitialised)
        assertFalse(activeBeforeQueueRan)
        assertTrue(sdk.openSignalSdk.isEnabled())
        // The SDK id encodes the SDK version, which SdkIds.versionOf reads back.
        assertEquals(SignalSdk.VERSION, SdkIds.versionOf(id))
        // There is no consent yet, so TutelaSdk has not been started at this point.
        assertFalse(sdk.isConsentGiven())

        // Singletons an earlier test of this process made hold its Application; its SDK may be marked running.
        RemoteConfig.instance = null
        NetworkUtils.sdkRunning = false
        BroadcastDispatcher.mainInstance = null
        BroadcastDispatcher.backgroundInstance = null
        // The cast gives access to TutelaSdk's deploymentReceiver, which is used below to check
        // registration.
        val tutela = sdk.tutelaSdk as TutelaSdk
        // Collects each deployment-key status broadcast; runUntil below waits for the first one,
        // and the test expects exactly one true value.
        val statuses = mutableListOf<Boolean>()
        val statusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                statuses += intent.getBooleanExtra("SdkDeploymentKeyStatusExtra", false)
            }
        }
        // Registered through ProviderHolder.delegate and unregistered in the finally block, so it
        // does not outlive the test.
        ProviderHolder.delegate.registerBroadcastReceiver(app, statusReceiver, IntentFilter("SdkDeploymentKeyBroadcast"))
        // These helpers read live state on each call: the stored SDK state string, whether a
        // connectivity-change receiver is registered, and the dev_config_2 flag in the SDK's
        // default prefs, which reads true when absent.
        fun state() = PrefsStore.getStringPrefOrDefault(app, "tut_sdk_state", "")
        fun connectivityReceiver() = shadowOf(app).hasReceiverForIntent(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        fun backgroundLocation() = app.getSharedPreferences(SdkPrefs.getDefaultPrefsName(app), 0).getBoolean("dev_config_2", true)
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        try {
            // The user grants the permissions the SDK checks and consents; Remote Config admits this SDK version.
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
            // The threshold is set to this SDK's VERSION so the config check admits it; the
            // finally block sets it back to 0.
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(Application.VERSION_THRESHOLD to SignalSdk.VERSION))
            sdk.optIn()
            // Checked straight after optIn, before any looper runs, so it shows that TutelaSdk
            // registered its deployment receiver with the background dispatcher synchronously.
            val receiverRegistered = BroadcastDispatcher.backgroundInstance.receiverFilters.containsKey(tutela.deploymentReceiver)
            runUntil { statuses.isNotEmpty() }
            // The last known key is the one the backend issued; BackendServer.deployments maps it
            // to a record whose second element is the package name.
            val key = SdkPrefs.getLastKnownDkKey(app)
            val job = jobs.getPendingJob(ServiceJob.JOB_ID)
            println(
                """
                |Opt-in: consent given: ${sdk.isConsentGiven()}; Remote Config threshold ${Application.getFirebaseConfig().getVersionThreshold()}: config check ${sdk.isConfigStale()}
                |OpenSignalSdk: data collection ${SignalSdk.isDataCollectionEnabled(app)}
                |TutelaSdk: DeploymentReceiver registered ($receiverRegistered), deployment key status: ${statuses.single()}, receiver unregistered: ${!BroadcastDispatcher.backgroundInstance.receiverFilters.containsKey(tutela.deploymentReceiver)}
                |Backend stand-in: deployment key $key issued for ${BackendServer.deployments[key]?.get(1)}, token check passed: ${ServiceState.configured}
                |SDK service: JobScheduler job ${job?.id} for ${job?.service?.className}, every ${job?.intervalMillis?.div(60000)} min
                |TutelaSdk: background location (no background location permission): ${backgroundLocation()}
                """.trimMargin()
            )
            // After the status broadcast the receiver is gone, data collection is on, the token
            // check has passed, the service job is pending, and dev_config_2 reads false because
            // no background location permission was granted.
            assertTrue(receiverRegistered)
            assertEquals(listOf(true), statuses)
            assertFalse(BroadcastDispatcher.backgroundInstance.receiverFilters.containsKey(tutela.deploymentReceiver))
            assertEquals(app.packageName, BackendServer.deployments[key]!![1])
            assertTrue(SignalSdk.isDataCollectionEnabled(app) && ServiceState.configured && job != null)
            assertFalse(backgroundLocation())

            // The system starts the scheduled service: the SDK starts with the checked key.
            val service = Robolectric.buildService(TutelaSDKService::class.java).create().startCommand(0, 1).get()
            // Both the global running flag and the service's own flag must be set, because the
            // start completes asynchronously.
            runUntil { NetworkUtils.sdkRunning && service.running }
            println("SDK service started: SDK state ${state()}, parts started: connectivity receiver ${connectivityReceiver()}, collection timer ${SdkController.isScheduled()}")
            // A running SDK shows as the STARTED state, a registered connectivity receiver and a
            // scheduled collection timer.
            assertTrue(state() == "STARTED" && connectivityReceiver() && SdkController.isScheduled())

            // optOut must undo all of it: consent, data collection, the running SDK and its parts,
            // and the pending job, with the state back at NOT_STARTED.
            sdk.optOut()
            println(
                """
                |Opt-out: consent given: ${sdk.isConsentGiven()}; OpenSignalSdk data collection ${SignalSdk.isDataCollectionEnabled(app)}
                |TutelaSdk: SDK state ${state()}, running ${NetworkUtils.sdkRunning}, connectivity receiver ${connectivityReceiver()}, collection timer ${SdkController.isScheduled()}, service job scheduled: ${jobs.getPendingJob(ServiceJob.JOB_ID) != null}
                """.trimMargin()
            )
            assertFalse(sdk.isConsentGiven() || SignalSdk.isDataCollectionEnabled(app))
            assertFalse(NetworkUtils.sdkRunning || connectivityReceiver() || SdkController.isScheduled())
            assertEquals("NOT_STARTED", state())
            assertEquals(null, jobs.getPendingJob(ServiceJob.JOB_ID))
        } finally {
            ProviderHolder.delegate.unregisterBroadcastReceiver(app, statusReceiver)
            // Resetting the threshold to 0 and configured to false keeps later tests from seeing
            // this test's admission and token check.
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(Application.VERSION_THRESHOLD to 0))
            ServiceState.configured = false
        }
    }
}
