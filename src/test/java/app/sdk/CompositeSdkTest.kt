/*
 * Drives the composite SDK manager with a recording Sdk object in one slot and the real signal SDK
 * in the other. It changes the data-consent preference, the remote-config version threshold and a
 * permission, then checks which calls reach the recording object.
 */
package app.sdk

import android.Manifest
import android.os.Looper
import app.permission.PermissionChecker
import app.preferences.PreferencesManager
import app.signal.SignalSdk
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import meteor.test.and.grade.internet.connection.speed.Application
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The Tutela slot records its calls; AppStartTest runs the real TutelaSdk against the backend stand-in.
@RunWith(RobolectricTestRunner::class)
class CompositeSdkTest {

    private val app = RuntimeEnvironment.getApplication() as Application
    /**
     * JUnit makes a new test instance, and so a new empty list, for each test method, so recorded
     * calls never carry over between tests.
     */
    private val calls = mutableListOf<String>()
    private val tutela = object : Sdk {
        override fun initialize() { calls += "initialize" }
        override fun setBackgroundLocation(value: Boolean) { calls += "location $value" }
        override fun getSdkId() = "tutela"
        override fun optOut() { calls += "optOut" }
        override fun optIn() { calls += "optIn" }
        override fun isEnabled() = true
    }
    private val sdk = CompositeSdk(app, PreferencesManager(app), OpenSignalSdk(app), tutela, PermissionChecker(app))

    private fun threshold(value: Int) =
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(Application.VERSION_THRESHOLD to value))

    /**
     * The remote-config instance is shared across tests, so its threshold default is put back to 0
     * rather than left for the next test.
     */
    @After
    fun resetThreshold() = threshold(0)

    @Test
    fun initializeStartsTutelaOnlyWithConsentConfigAndOpenSignalNotActive() {
        threshold(SignalSdk.VERSION)
        sdk.initialize()
        assertEquals(listOf<String>(), calls) // no consent
        PreferencesManager(app).sharedPreferences().edit().putBoolean("pref_has_user_agreed_to_collect_data", true).apply()
        threshold(SignalSdk.VERSION - 1)
        sdk.initialize()
        assertEquals(listOf<String>(), calls) // threshold below the version in the SDK id
        threshold(SignalSdk.VERSION)
        sdk.initialize()
        // With consent and a high enough threshold, the recording object is started through optIn,
        // not initialize.
        assertEquals(listOf("optIn"), calls)
        shadowOf(Looper.getMainLooper()).idle() // the queued ENABLE_SDK runs: OpenSignal is active
        // Once the queued enable has run, the signal SDK counts as active, and initialize leaves
        // the recording object alone.
        sdk.initialize()
        assertEquals(listOf("optIn"), calls)
    }

    @Test
    fun refreshStateStartsTutelaWithConsentAndConfig() {
        threshold(SignalSdk.VERSION)
        PreferencesManager(app).sharedPreferences().edit().putBoolean("pref_has_user_agreed_to_collect_data", true).apply()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        sdk.refreshState()
        // With background location denied, refreshState passes false to the object right after
        // opting it in.
        assertEquals(listOf("optIn", "location false"), calls)
        threshold(SignalSdk.VERSION - 1)
        sdk.refreshState()
        // Lowering the threshold now opts the already started object out.
        assertEquals(listOf("optIn", "location false", "optOut"), calls)
    }
}
