/*
 * Gates an export pass on Config's exporting and recovering flags and on the Connection record
 * count, and writes the pass's counters and times into ExportStats. markRunTime also moves
 * ExportScheduler.lastSlot so that the next slot counts from the pass's end.
 */
package com.tutelatechnologies.sdk.framework;

import android.database.sqlite.SQLiteDatabase;

import app.telemetry.DebugLog;
import app.telemetry.ExportStats;

/**
 * The export pass's checks and its records in ExportStats.
 */
public class ExportHelper {

    /** An export runs when none runs and no recovery does, and, unless forced, when there are records. */
    public static boolean canExport(boolean force, boolean silent, boolean clear) {
        // Checked before force, so even a forced export waits for a running export or a recovery.
        if (Config.exporting || Config.recovering) {
            return false;
        }
        if (force) {
            return true;
        }
        SQLiteDatabase db = Config.getDatabase();
        // A missing database or a failed count of -1 both block an unforced export.
        return db != null && DbStats.countRecords(db) > 0;
    }

    /** Counts the records the pass exports. */
    public static void prepare() {
        SQLiteDatabase db = Config.getDatabase();
        // A failed count is stored as -1.
        ExportStats.pendingCount = db == null ? 0 : (int) DbStats.countRecords(db);
    }

    public static void recordEvent(long time, boolean log, ExportEvent event, int slotSeconds, Object extra) {
        ExportStats.lastTimestamp = time;
        ExportStats.lastDuration = slotSeconds;
        if (log) {
            DebugLog.logInfo("TNAT_SDK_ExportHelper", event + " at " + time + ", " + slotSeconds + " s after the last");
        }
    }

    /** The pass ended: its end, and the next slot counted from it. */
    public static void markRunTime(long seconds) {
        ExportStats.endTime = seconds;
        ExportScheduler.lastSlot = seconds;
    }

    /** A failed pass (retry) or a success after failures. */
    public static void recordFailure(boolean retry, boolean error) {
        if (retry) {
            // A negative count restarts at 1, and a count of 2 becomes 3.
            ExportStats.retryCount = Math.max(ExportStats.retryCount, 0) + 1;
        }
        if (error) {
            ExportStats.errorCount++;
        }
    }
}
