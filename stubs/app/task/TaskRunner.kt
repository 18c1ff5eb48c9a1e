package app.task

import android.content.Context
import android.os.Bundle
import app.locator.ServiceLocators
import app.signal.SignalSdk
import com.opensignal.sdk.data.task.a_2

/** Stands in for the bundled signal SDK's task runner: runs its tasks on its task executor, and switches its data collection. */
object TaskRunner {

    fun execute(context: Context, args: Bundle) {
        val type = a_2.valueOf(args.getString("EXECUTION_TYPE")!!)
        val prefs = SignalSdk.prefs(context)
        ServiceLocators.main.taskExecutor().execute {
            when (type) {
                a_2.ENABLE_SDK -> prefs.edit().putBoolean(SignalSdk.ACTIVE, true).apply()
            }
        }
    }

    fun setDataCollectionEnabled(context: Context, enabled: Boolean) {
        SignalSdk.prefs(context).edit().putBoolean(SignalSdk.DATA_COLLECTION, enabled).apply()
    }
}
