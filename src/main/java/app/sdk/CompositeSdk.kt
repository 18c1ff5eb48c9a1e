/*
 * Combines two Sdk instances behind one Sdk interface, with openSignalSdk as the primary and
 * tutelaSdk switched on only when stored consent is present and the remote version threshold is at
 * or above the primary SDK's version. Opt-in and opt-out persist the user's choice in shared
 * preferences before forwarding it to both SDKs. refreshState re-applies the same rule to
 * tutelaSdk on demand.
 */
package app.sdk

import android.content.Context
import app.permission.PermissionChecker
import app.preferences.PreferencesManager
import meteor.test.and.grade.internet.connection.speed.Application

class CompositeSdk(
    val context: Context,
    val preferencesManager: PreferencesManager,
    val openSignalSdk: Sdk,
    val tutelaSdk: Sdk,
    val permissionChecker: PermissionChecker
) : Sdk {

    // Read once when the manager is created.
    val openSignalEnabled: Boolean = (openSignalSdk as OpenSignalSdk).isEnabled()

    override fun initialize() {
        openSignalSdk.initialize()

        if (!openSignalSdk.isEnabled() && isConsentGiven() && isConfigStale()) {
            tutelaSdk.optIn()
        }
    }

    fun isConsentGiven(): Boolean {
        return preferencesManager.hasConsent() && preferencesManager.hasConsentFor(context)
    }

    /**
     * Example: a threshold of 5 with a version of 3 gives true, and a threshold of 2 with a
     * version of 3 gives false.
     */
    fun isConfigStale(): Boolean {
        val sdkVersion = SdkIds.versionOf(openSignalSdk.getSdkId())
        return Application.getFirebaseConfig().getVersionThreshold() >= sdkVersion
    }

    override fun setBackgroundLocation(value: Boolean) {
        tutelaSdk.setBackgroundLocation(value)
    }

    override fun getSdkId(): String {
        return openSignalSdk.getSdkId()
    }

    override fun optOut() {
        preferencesManager.sharedPreferences().edit().putBoolean("pref_has_user_agreed_to_collect_data", false).apply()
        openSignalSdk.optOut()
        tutelaSdk.optOut()
    }

    override fun optIn() {
        preferencesManager.sharedPreferences().edit().putBoolean("pref_has_user_agreed_to_collect_data", true).apply()
        openSignalSdk.optIn()
        if (isConfigStale()) {
            tutelaSdk.optIn()
        }
        tutelaSdk.setBackgroundLocation(permissionChecker.hasBackgroundLocationPermission())
    }

    /**
     * Returns the value cached at construction, so later changes in openSignalSdk's state are not
     * reflected here.
     */
    override fun isEnabled(): Boolean {
        return openSignalEnabled
    }

    fun refreshState() {
        if (!isConfigStale() || !isConsentGiven()) {
            tutelaSdk.optOut()
        } else {
            tutelaSdk.optIn()
            tutelaSdk.setBackgroundLocation(permissionChecker.hasBackgroundLocationPermission())
        }
    }
}
