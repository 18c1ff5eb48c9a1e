/*
 * The sink receives t, while e only supplies text, so e and t may differ.
 */
package diagnostics;

import app.telemetry.Logging;

/**
 * Logs a failure: the exception's message is appended to the given text, which goes to the SDK's
 * log at the given level.
 */
public final class ErrorLog {
    public static void log(Throwable e, StringBuilder message, int level, String tag, Throwable t) {
        // Changes the caller's builder in place; a null message appends the text null.
        message.append(e.getMessage());
        Logging.logToSink(level, tag, message.toString(), t);
    }
}
