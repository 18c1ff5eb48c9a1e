package meteor.test.and.grade.internet.connection.speed

import android.os.Looper
import androidx.appcompat.R
import app.locator.ServiceLocators
import app.signal.SignalSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: Robolectric creates the manifest's Application, whose onCreate initialises the app layer. Prints what it did. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startInitialisesTheAppLayer() {
        val app = RuntimeEnvironment.getApplication() as Application
        val sdk = app.sdk
        val activeBeforeQueueRan = sdk.openSignalSdk.isEnabled()
        shadowOf(Looper.getMainLooper()).idle()
        val id = sdk.getSdkId()
        val threshold = Application.getFirebaseConfig().getVersionThreshold()
        println(
            """
            |Start: ${app.javaClass.name}.onCreate built CompositeSdk and called initialize()
            |OpenSignalSdk: initialised=${SignalSdk.isInitialised} (key kept as given, ${SignalSdk.key?.length} chars), state enabled=${ServiceLocators.main.sdkState().isSdkEnabled()}
            |OpenSignalSdk: ENABLE_SDK queued (active before the queue ran: $activeBeforeQueueRan), active now: ${sdk.openSignalSdk.isEnabled()}
            |SDK id: $id (version ${R.layout.d(id)})
            |Consent given: ${sdk.isConsentGiven()}; config check (Remote Config threshold $threshold >= SDK version): ${sdk.isConfigStale()}
            |TutelaSdk: ${if (sdk.isConsentGiven() && sdk.isConfigStale()) "opted in" else "not started (needs consent and the config check)"}
            """.trimMargin()
        )
        assertTrue(SignalSdk.isInitialised)
        assertFalse(activeBeforeQueueRan)
        assertTrue(sdk.openSignalSdk.isEnabled())
        assertEquals(SignalSdk.VERSION, R.layout.d(id))
    }
}
