/*
 * Reads the archiving flag and records the start of an export pass, both through static fields, so
 * every caller sees the same values.
 */
package app.db;

/** The database export's progress: an archive in the making and the start of a pass. */
public final class ExportProgress {
    /** Whether an archive is in progress: the export then sends the archive already made. */
    public static boolean isArchiving(com.tutelatechnologies.sdk.framework.Config state) {
        return com.tutelatechnologies.sdk.framework.Config.archivingInProgress;
    }

    /** Records the start (seconds) of an export pass. */
    public static void recordStart(long seconds) {
        // Overwrites any earlier start; the value is in seconds, not milliseconds.
        app.telemetry.ExportStats.startTime = seconds;
    }
}
