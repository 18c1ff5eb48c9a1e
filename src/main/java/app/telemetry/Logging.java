/*
 * Static logging helpers shared across the package. Exceptions are routed to ErrorLog or to
 * DebugLog. A registry of named LogSink handlers is looked up by tag.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;

import diagnostics.ErrorLog;
import diagnostics.ErrorMessages;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Logging
{
  public static ResultListener logSink = null;

  /**
   * DeadSystemException is matched by class name and logged as a warning, with the stack trace
   * appended, through logToSink. Every other exception goes to ErrorLog at error level.
   */
  public static void logException(String tag, Exception e, String message)
  {
    if (e.getClass().toString().contains("DeadSystemException")) {
      logToSink(LogLevel.WARNING.level, tag, "DeadSystemException thrown: " + message + Arrays.toString(e.getStackTrace()), e);
     }
     else {
      ErrorLog.log(e, ErrorMessages.build("Exception thrown: ", message), LogLevel.ERROR.level, tag, e);
    }
  }

  /**
   * A null or empty tag returns null without touching the map.
   */
  public static LogSink getHandler(String tag) {
    if ((tag == null) || (tag.isEmpty())) {
      return null;
    }
    return (LogSink)handlers.get(tag);
  }

  public static final Map<String, LogSink> handlers = new HashMap();

  public static LogFileSet logger = null;

  /**
   * Messages are dropped unless logSink has been set; the listener itself is never called here.
   */
  public static void logToSink(int level, String tag, String msg, Throwable ex)
  {
    if (logSink != null) {
      DebugLog.logAtLevel(level, tag, msg, ex);
    }
  }

  public static abstract interface ResultListener
  {
  }
}
