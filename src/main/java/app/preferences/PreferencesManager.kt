/*
 * Reads the consent flag from the default shared preferences, and reads it as false when it was
 * never stored.
 */
package app.preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** The app's preferences; the data-collection consent is the flag CompositeSdk stores on optIn and optOut. */
class PreferencesManager(val context: Context) {

    fun sharedPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun hasConsent(): Boolean = sharedPreferences().getBoolean(CONSENT_KEY, false)

    /**
     * The same lookup as hasConsent, but through the given context rather than the one passed to
     * the constructor.
     */
    fun hasConsentFor(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CONSENT_KEY, false)

    companion object {
        const val CONSENT_KEY = "pref_has_user_agreed_to_collect_data"
    }
}
