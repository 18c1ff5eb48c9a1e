/*
 * Returns a StringBuilder rather than a String, so ErrorLog.log can append to it; a null first
 * part throws NullPointerException.
 */
package diagnostics;

/**
 * Starts an error message from two parts.
 */
public final class ErrorMessages {
    public static StringBuilder build(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
