package app.telemetry;

import android.util.Log;

/**
 * A data sink which collects the log output.
 */
public abstract class LogSink {


    /**
     * Adds the log text provided to the sink for logging. This abstract method is implemented by the concrete classes in the LogSink hierarchy.
     *
     * @param level            The log level.
     * @param tag              The log tag.
     * @param message          The log message.
     * @param stackTraceToLog  String representation of the stack trace.
     */
    public abstract void write(int level, String tag, String message, String stackTraceToLog);

    public abstract void onStateChange(boolean force, boolean enterOffline);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onReset();

    /**
     * Logs to the sink.
     *
     * @param level    The log level.
     * @param tag      The tag to log.
     * @param message  The message to log.
     * @param t        The exception to log.
     */
    public final void log(int level, String tag, String message, Throwable t) {
        // write always gets a non-null stack trace string. It is empty without a throwable, and
        // otherwise the full trace text from Log.getStackTraceString.
        if (t == null) {
            write(level, tag, message, "");
        }
        else {
            write(level, tag, message, Log.getStackTraceString(t));
        }
    }


}
