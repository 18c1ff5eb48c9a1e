/*
 * Routes SDK log messages to a shared LogSink and turns errors into a daily error budget. The
 * error paths first filter out repeated dead-system exceptions through markDeadSystemSeen, then
 * call checkKillSwitch. It counts the error in preferences and, once the remote limit is reached
 * within a one-day period, sets killSwitch and disables the SDK. Every output goes through
 * getSink, and the dead-system, kill-switch and fallback flags are static and shared across
 * threads.
 */
package app.telemetry;

import android.os.DeadObjectException;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DbErrorParser;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.DbErrorType;
import com.tutelatechnologies.sdk.framework.SdkController;

import app.error.SdkException;

public class DebugLog {
    public static LogSink sink;

    /**
     * Returns true only when checkKillSwitch reports logging switched off. A repeated
     * DeadObjectException is logged at DEBUG instead of the given level and returns false without
     * being counted; error-level messages get the period's count appended, e.g. tag "Net" becomes
     * "Net: 2".
     */
    public static boolean logAtLevel(int level, String tag, String message, Throwable throwable){
        if (Config.loggingEnabled) {
            boolean suppress = markDeadSystemSeen(throwable instanceof DeadObjectException);
            // False here means a repeated dead-object throwable; every other case continues to the
            // budget check.
            if (!suppress) {
                getSink().log(LogLevel.DEBUG.level, tag, message, throwable);
                return false;
            }

            suppress = false;

            if(LogLevel.isErrorLevel(level)){
                suppress = checkKillSwitch(tag, message);
            }

            if(!suppress) {
                if (LogLevel.isErrorLevel(level)) {
                    int errorCount = PrefsStore.getErrorCountInPeriod(Config.context);
                    tag += (": " + errorCount);
                }
                getSink().log(level, tag, message, throwable);

                if (throwable != null) {
                    // Throwables recognised as database errors are also handed to
                    // SdkController.handleDbError.
                    DbErrorType type = DbErrorParser.parseDbError(throwable);
                    if (type != DbErrorType.NOT_DB_ERROR) {
                        SdkController.handleDbError(type);
                    }
                }
            }
            return suppress;
        } else {
            return false;
        }
    }

    /**
     * Same flow as logThrowable, with the throwable given as text and matched by class name. A
     * repeat is written at WARNING; anything else, including a null string, is counted and written
     * at ERROR.
     */
    public static boolean logDeadSystem(String tag, String message, String throwable){
        if (Config.loggingEnabled) {
            if(throwable != null && (throwable.contains("DeadSystemException") || throwable.contains("DeadObjectException"))){
                boolean suppress = markDeadSystemSeen(true);
                if(!suppress) {
                    getSink().write(LogLevel.WARNING.level, tag, message, throwable);
                    return suppress;
                }
            }
            boolean suppress = checkKillSwitch(tag, message);
            if(!suppress) {
                int errorCount = PrefsStore.getErrorCountInPeriod(Config.context);
                getSink().write(LogLevel.ERROR.level, tag + ": " + errorCount, message, throwable);
            }
            return suppress;
        } else {
            return false;
        }
    }

    /**
     * Returns false only when seen is true and deadSystem was already set. The first sighting sets
     * the flag and, like any call with seen false, returns true.
     */
    public static boolean markDeadSystemSeen(boolean seen){
        if(seen){
            if(deadSystem) {
                return false;
            }else{
                deadSystem = true;
            }
        }
        return true;
    }

    public static boolean logThrowable(final String tag, final String message, final Throwable throwable){
        if (Config.loggingEnabled) {
            // The non-short-circuit | evaluates both sides, so throwable must be non-null:
            // getClass on null throws NullPointerException.
            boolean suppress = markDeadSystemSeen(throwable instanceof DeadObjectException |
                    throwable.getClass().toString().contains("DeadSystemException") );
            if (!suppress) {
                getSink().log(LogLevel.WARNING.level, tag, message, throwable);
                return false;
            }

            suppress = checkKillSwitch(tag, message);

            if(!suppress) {
                int errorCount = PrefsStore.getErrorCountInPeriod(Config.context);

                getSink().log(LogLevel.ERROR.level, tag + ": " + errorCount, message, throwable);

                DbErrorType type = DbErrorParser.parseDbError(throwable);
                if (type != DbErrorType.NOT_DB_ERROR) {
                    SdkController.handleDbError(type);
                }
            }
            return suppress;
        } else {
            return false;
        }
    }

    /** Set on the thread that reads the daily error limit in checkKillSwitch. */
    static final ThreadLocal<Boolean> readingLimit = new ThreadLocal<>();
    public static boolean errorOccurred;
    /**
     * Set once the period's error count reaches the limit. While it is set and the period has not
     * expired, checkKillSwitch returns true without counting.
     */
    public static boolean killSwitch;
    /**
     * When set, any error reaching the counting step writes a warning, stops the SDK and returns
     * true, bypassing the counter and the period reset.
     */
    public static boolean fallbackMode;

    /**
     * Counts one error and returns whether logging is now switched off. A new period clears the
     * switch; while killSwitch is set within a period, nothing is counted here.
     */
    public static boolean checkKillSwitch(String tag, String message){
        // An error logged while this thread reads the limit (an unreadable limit) is not counted.
        if (readingLimit.get() != null) {
            return killSwitch;
        }
        long startTimeForError = System.currentTimeMillis();
        // A new period also clears a switch that tripped in the last one.
        if (killSwitch && !fallbackMode) {
            resetErrorPeriod(startTimeForError);
        }

        if (!killSwitch) {
            if (fallbackMode) {
                getSink().write(LogLevel.WARNING.level, tag, message, "");
                SdkController.stopSdk(false, false, true, false);
                return true;
            } else {
                // Starting a new period before incrementing means an error arriving after a day
                // counts as the first of the new period, not as an addition to the old count.
                resetErrorPeriod(startTimeForError);

                //increase error count by 1
                PrefsStore.setIntPref(Config.context, "tut_Error_Count_In_Period", PrefsStore.getErrorCountInPeriod(Config.context) + 1);
                int errorCountInPeriod = PrefsStore.getErrorCountInPeriod(Config.context);

                getSink();
                // The finally block clears the mark even when getInt throws, so later errors on
                // this thread are counted again.
                readingLimit.set(Boolean.TRUE);
                int maxDailyErrors;
                try {
                    maxDailyErrors = RemoteConfig.getInstance(Config.context).getInt("tutMaxDailyErrors");
                } finally {
                    readingLimit.remove();
                }
                // Either of these two returned values falls back to a limit of 3.
                if(maxDailyErrors == Integer.MIN_VALUE || maxDailyErrors == -32768){
                    maxDailyErrors = 3;
                }

                // Example: with a limit of 3 and two earlier errors this period, the increment
                // stores 3; 3 >= 3 trips the switch and disables the SDK.
                if(errorCountInPeriod >= maxDailyErrors)
                {
                    try {
                        killSwitch = true;
                        PrefsStore.setBooleanPref(Config.context, "tut_Kill_Switch_Activated", true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        SdkController.disable(false, true);
                    } catch (SdkException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return killSwitch;
    }

    /**
     * logWarning, logInfo and logDebug write straight to the sink at their level, with an empty
     * throwable string and no counting.
     */
    public static void logWarning(final String tag, final String message) {
        if (Config.loggingEnabled) {
            getSink().write(LogLevel.WARNING.level, tag, message, "");
        }
    }

    public static void logInfo(final String tag, final String message) {
        if (Config.loggingEnabled) {
            getSink().write(LogLevel.INFO.level, tag, message, "");
        }
    }

    public static void logDebug(final String tag, final String message) {
        if (Config.loggingEnabled) {
            getSink().write(LogLevel.DEBUG.level, tag, message, "");
        }
    }

    /**
     * Calls SdkController.initialize and retries until it has set sink.
     */
    public static LogSink getSink() {
        // The retry returns only once initialize has left sink non-null.
        if (sink != null) {
            return sink;
        } else {
            SdkController.initialize();
            return getSink();
        }
    }

    public static boolean deadSystem;
    /**
     * Starts a new error period once a day has passed since the stored start, clearing the count
     * and both the field and preference copies of the kill switch; returns whether it did.
     */
    public static boolean resetErrorPeriod(long startTimeForError){
        // 86400000 ms is one day: with a stored start of 1000, any time of 86401000 or later
        // begins a new period.
        boolean reset = startTimeForError >= (PrefsStore.getLongPref(Config.context, "tut_Error_Period_StartTime") + (1 * 86400000L));
        if(reset) {
            killSwitch = false;
            PrefsStore.setLongPref(Config.context, "tut_Error_Period_StartTime", startTimeForError);
            PrefsStore.setIntPref(Config.context, "tut_Error_Count_In_Period", 0);
            PrefsStore.getErrorCountInPeriod(Config.context);

            PrefsStore.setBooleanPref(Config.context, "tut_Kill_Switch_Activated", false);
        }
        return reset;
    }
}
