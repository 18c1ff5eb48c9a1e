/*
 * Builds one CompositeSdk from its collaborators on process start and initialises it at once; the
 * companion wraps the shared Remote Config instance for reading the version threshold.
 */
package meteor.test.and.grade.internet.connection.speed

import app.permission.PermissionChecker
import app.preferences.PreferencesManager
import app.sdk.CompositeSdk
import app.sdk.OpenSignalSdk
import app.sdk.TutelaSdk
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** The app's start: builds the app layer's SDKs and initialises them. */
class Application : android.app.Application() {

    /**
     * Reading it before onCreate throws UninitializedPropertyAccessException; the private setter
     * leaves onCreate as the only writer.
     */
    lateinit var sdk: CompositeSdk
        private set

    override fun onCreate() {
        super.onCreate()
        sdk = CompositeSdk(this, PreferencesManager(this), OpenSignalSdk(this), TutelaSdk(this), PermissionChecker(this))
        sdk.initialize()
    }

    /** The app's values in Firebase Remote Config. */
    class FirebaseConfig(private val remoteConfig: FirebaseRemoteConfig) {
        /**
         * Remote Config returns 0 for an unset key, and toInt keeps only the low 32 bits of larger
         * values.
         */
        fun getVersionThreshold(): Int = remoteConfig.getLong(VERSION_THRESHOLD).toInt()
    }

    companion object {
        const val VERSION_THRESHOLD = "sdk_version_threshold"

        @JvmStatic
        fun getFirebaseConfig(): FirebaseConfig = FirebaseConfig(FirebaseRemoteConfig.getInstance())
    }
}
