/*
 * Forwards handled errors to Logger under the fixed tag CrashReporter, with the caller's message
 * when one is given.
 */
package crash

import app.log.Logger

/** Reports handled errors to the app's log. */
class LogCrashReporter : CrashReporter {

    override fun reportError(message: String, e: Throwable) = Logger.logError(TAG, message, e)

    override fun reportException(e: Throwable) = Logger.logException(TAG, e)

    private companion object {
        const val TAG = "CrashReporter"
    }
}
