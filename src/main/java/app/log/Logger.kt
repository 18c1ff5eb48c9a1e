/*
 * Sends app-layer errors to the platform's error log; logError also accepts a null throwable.
 */
package app.log

import android.util.Log

/** The app layer's log: errors and exceptions go to the platform log under the caller's tag. */
object Logger {

    @JvmStatic
    fun logError(tag: String, message: String, e: Throwable?) {
        Log.e(tag, message, e)
    }

    @JvmStatic
    fun logException(tag: String, e: Throwable) {
        // Falls back to toString when the exception has no message, so the logged text is never
        // null.
        Log.e(tag, e.message ?: e.toString(), e)
    }
}
