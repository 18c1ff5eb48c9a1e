/*
 * Checks that the signal SDK enables itself only once through the main looper and refuses
 * background-location changes.
 */
package app.sdk

import android.os.Looper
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
    fun initializeQueuesEnableOnce() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle() // the start queued ENABLE_SDK
        sdk.initialize()
        // An idle queue right after initialize shows that the enable was not posted a second time.
        assertTrue(looper.isIdle) // not queued again
    }

    @Test(expected = IllegalStateException::class)
    fun setBackgroundLocationThrows() {
        sdk.setBackgroundLocation(true)
    }
}
