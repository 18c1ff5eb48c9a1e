/*
 * Base exception type for SDK errors, carrying only a message.
 */
package app.error

open class SdkException(s: String) : Exception(s)
