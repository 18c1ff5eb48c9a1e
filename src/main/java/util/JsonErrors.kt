/*
 * Turns a JSON failure into a crash report plus an empty object, so the caller can carry on
 * without one.
 */
package util

import crash.CrashReporter
import org.json.JSONObject

object JsonErrors {

    /** Reports a failed JSON write and gives an empty object in its place. */
    fun fallbackObject(crashReporter: CrashReporter, e: Exception): JSONObject {
        crashReporter.reportException(e)
        return JSONObject()
    }
}
