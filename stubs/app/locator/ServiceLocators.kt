package app.locator

import android.app.Application
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.signal.SignalSdk
import java.util.concurrent.Executor

/** Stands in for the bundled signal SDK's service locators: where its parts find the application, its state and the executor its tasks run on. */
object ServiceLocators {

    val main = ServiceLocator()

    class ServiceLocator {
        var application: Application? = null
            private set

        fun setApplication(application: Application) {
            this.application = application
        }

        fun sdkState(): SdkState = SdkState(SignalSdk.prefs(application!!))

        /** Queues tasks on the main thread, after the work in hand. */
        fun taskExecutor(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
    }

    /** Whether the SDK has been switched on, kept in the SDK's preferences. */
    class SdkState(private val prefs: SharedPreferences) {
        fun isSdkEnabled(): Boolean = prefs.getBoolean(SignalSdk.ENABLED, false)

        fun setSdkEnabled(enabled: Boolean) {
            prefs.edit().putBoolean(SignalSdk.ENABLED, enabled).apply()
        }
    }
}
