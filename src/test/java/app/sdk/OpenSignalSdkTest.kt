package app.sdk

import android.os.Looper
import app.signal.SignalSdk
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenSignalSdkTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sdk = OpenSignalSdk(app)

    @Test
    fun initializeQueuesEnableOnceAndOptInOutSwitchCollection() {
        val looper = shadowOf(Looper.getMainLooper())
        assertFalse(looper.isIdle) // the start queued ENABLE_SDK
        looper.idle()
        assertTrue(sdk.isEnabled())
        sdk.initialize()
        assertTrue(looper.isIdle) // not queued again
        sdk.optIn()
        assertTrue(SignalSdk.isDataCollectionEnabled(app))
        sdk.optOut()
        assertFalse(SignalSdk.isDataCollectionEnabled(app))
    }

    @Test(expected = IllegalStateException::class)
    fun setBackgroundLocationThrows() {
        sdk.setBackgroundLocation(true)
    }
}
