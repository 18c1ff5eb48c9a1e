package app.signal

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Stands in for the bundled signal SDK's entry: its key, its id ("<version>-<uuid>", kept in its preferences), whether
 * data collection is on and whether the ENABLE_SDK task has made it active.
 */
object SignalSdk {

    const val VERSION = 100

    var isInitialised: Boolean = false
        private set

    /** The key passed to initialise, kept as given. */
    var key: String? = null
        private set

    fun initialise(context: Context, key: String) {
        this.key = key
        isInitialised = true
    }

    fun readSdkId(context: Context): String {
        val prefs = prefs(context)
        return prefs.getString(SDK_ID, null)
            ?: "$VERSION-${UUID.randomUUID()}".also { prefs.edit().putString(SDK_ID, it).apply() }
    }

    fun isDataCollectionEnabled(context: Context): Boolean = prefs(context).getBoolean(DATA_COLLECTION, false)

    fun isSdkActive(context: Context): Boolean = prefs(context).getBoolean(ACTIVE, false)

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("signal_sdk", Context.MODE_PRIVATE)

    const val SDK_ID = "sdk_id"
    const val DATA_COLLECTION = "data_collection_enabled"
    const val ACTIVE = "sdk_active"
    const val ENABLED = "sdk_enabled"
}
