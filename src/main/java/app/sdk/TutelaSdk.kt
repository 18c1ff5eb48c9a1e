/*
 * Adapts the telemetry delegate in ProviderHolder to the Sdk interface. optIn registers a receiver
 * for the deployment-key broadcast before initialising the delegate, so the receiver is in place
 * before initialisation starts, while optOut forwards directly. The identifier is a fixed
 * placeholder, isEnabled always reports true, and initialize does nothing, leaving all startup to
 * optIn.
 */
package app.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.log.Logger
import app.telemetry.ProviderHolder

class TutelaSdk(val context: Context) : Sdk {

    val sdkIdPlaceholder: String = "Not yet implemented"

    val enabled: Boolean = true

    val deploymentReceiver: BroadcastReceiver = DeploymentReceiver()

    override fun initialize() {
    }

    /**
     * Failures in the delegate are logged and swallowed, so callers never see an exception here.
     */
    override fun setBackgroundLocation(value: Boolean) {
        try {
            ProviderHolder.delegate.setBackgroundLocation(
                context.applicationContext,
                value
            )
        } catch (e: Exception) {
            Logger.logError(TAG, "Error allow background location in Tutela Sdk", e)
        }
    }

    override fun getSdkId(): String {
        return sdkIdPlaceholder
    }

    override fun optOut() {
        ProviderHolder.delegate.optOut(context.applicationContext)
    }

    override fun optIn() {
        val filter = IntentFilter("SdkDeploymentKeyBroadcast")

        ProviderHolder.delegate.registerBroadcastReceiver(
            context.applicationContext,
            deploymentReceiver,
            filter
        )
        try {
            ProviderHolder.delegate.initialize(
                "zb8dkv0ehonctyu46l9b6uw0wa",
                context.applicationContext
            )
        } catch (e: Exception) {
            // On failure no deployment broadcast may come, so the receiver is unregistered here.
            Logger.logError(TAG, "Error starting Tutela Sdk", e)
            ProviderHolder.delegate.unregisterBroadcastReceiver(context.applicationContext, deploymentReceiver)
        }
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * Unregisters itself after its first broadcast, so each optIn handles at most one deployment
     * status.
     */
    class DeploymentReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                intent.getBooleanExtra(
                    "SdkDeploymentKeyStatusExtra",
                    false
                )
            } catch (e: Exception) {
                Logger.logException(TAG, e)
            }

            // Runs even if reading the extra failed, since the catch above does not return.
            ProviderHolder.delegate.unregisterBroadcastReceiver(context, this)
        }
    }

    companion object {
        private const val TAG = "TutelaSdk"
    }
}
