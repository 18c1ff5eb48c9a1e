/*
 * Wraps SignalSdk and the main service locator as an Sdk. initialize registers the SDK with a
 * fixed key and hands the application to the locator. Only when the stored state says the SDK is
 * not yet enabled does it mark the SDK enabled and start the ENABLE_SDK task through TaskRunner.
 * optIn and optOut change data collection only after SignalSdk is initialised, and only when the
 * current setting differs, so repeated calls do nothing.
 */
package app.sdk

import android.app.Application
import android.content.Context
import android.os.Bundle
import app.bundle.putEnum
import app.locator.ServiceLocators
import app.signal.SignalSdk
import app.task.TaskRunner
import com.opensignal.sdk.data.task.a_2

class OpenSignalSdk(val context: Context) : Sdk {
    override fun initialize() {
        SignalSdk.initialise(context, "5NowYY08qnQl+NOuQtWCEENRp+r34QjEk/rZQd4GSJe6Ocuu3oBmTKtcS9L4hw3ZjqnQBgBYVIQZlKp6Fn4Q0hW9iqdlWlNLVd+dhcsoKMjXwcQ5YfJfJqenuu7U7BJ8lnPCs0BvCWW6YzD6iyvuPVOA04iKJfEpG6/oDJX9/aPrJCkdWWTluUaI81oBeajcaJjMCF39qDFhOzN6izbKjK2BbLia6KhJC3QS42DlBwEYCgGuekjA2WS9SK/r3WBdfTm0k/EjSsaScLOn8cs0P2LxPFlZx8qM7kSasppc+zffSnQ006byaaAuYNXanFh5sgjyNrVpNM2zKkpWYo9+3AZAKciGdf41k0RCVv6qb+23ilA1K6pYnKfnbERXM87EuO+hrQSkpC3Idh5d0uFmjpavo7oKeA7Ag5SJHTg/+aDvUwuPyEunhu7kU4cROeo8mG93/7bgqtQCBOASLF9ba7EAVVyiBhuutgRH6r4xzExcNQIjSTqYUbWd4pBVTYIRUR3b8UPemT+Ddm4UZR+lBEe96srAIWT2uRbiYmA+vfrKJGOE+/zGkSru5XhngkcsGh1j1FtbI9DAQyCjGhNER9Cu3SNuQw/Ci+1xJbP4TMhFYzLsENP7yDfvHPkv6WdhE6x5aPe6a6/BDT7duYsNKw==")

        val application =
            context.applicationContext as Application
        ServiceLocators.main.setApplication(application.applicationContext as Application)
        // The enable path runs once: after setSdkEnabled(true), later initialize calls skip it.
        if (!ServiceLocators.main.sdkState().isSdkEnabled()) {
            ServiceLocators.main.setApplication(application)
            ServiceLocators.main.sdkState().setSdkEnabled(true)
            ServiceLocators.main.taskExecutor()
            val args = Bundle().apply {
                putEnum(this, "EXECUTION_TYPE", a_2.ENABLE_SDK)
            }
            TaskRunner.execute(context, args)
        }
    }

    override fun setBackgroundLocation(value: Boolean) {
        // Callers must go through the combining class instead; this always throws
        // IllegalStateException.
        throw IllegalStateException("You shouldn't call this method directly here, instead use SdkManager class.")
    }

    override fun getSdkId(): String {
        return SignalSdk.readSdkId(context)
    }

    override fun optOut() {
        // The application is set on the locator before data collection is read or changed.
        if (SignalSdk.isInitialised) ServiceLocators.main.setApplication(context.applicationContext as Application).also {
            if (SignalSdk.isDataCollectionEnabled(context)) TaskRunner.setDataCollectionEnabled(
                context,
                false
            )
        }
    }

    override fun optIn() {
        if (SignalSdk.isInitialised) ServiceLocators.main.setApplication(context.applicationContext as Application).also {
            ServiceLocators.main.sdkState().isSdkEnabled()
            if (!SignalSdk.isDataCollectionEnabled(context)) TaskRunner.setDataCollectionEnabled(
                context,
                true
            )
        }
    }

    override fun isEnabled(): Boolean {
        return SignalSdk.isSdkActive(context)
    }
}
