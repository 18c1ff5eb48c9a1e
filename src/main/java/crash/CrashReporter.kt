/*
 * Two forms: one with the caller's own message, one with the throwable alone.
 */
package crash

/** Where the app reports errors it has handled. */
interface CrashReporter {
    fun reportError(message: String, e: Throwable)

    fun reportException(e: Throwable)
}
