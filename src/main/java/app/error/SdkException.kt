package app.error

/**
 * Exception carrying only a message; it has no cause constructor.
 */
class SdkException(s: String) : Exception(s)
