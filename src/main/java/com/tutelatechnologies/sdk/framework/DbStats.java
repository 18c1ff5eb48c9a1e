/*
 * Counts the rows of the Connection table, which the export checks use to decide whether there is
 * anything to send.
 */
package com.tutelatechnologies.sdk.framework;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Counts of the database's records.
 */
public class DbStats {
    /** The number of connection records, or -1 when the table can't be read. */
    public static long countRecords(SQLiteDatabase db) {
        try {
            // queryNumEntries runs a row count, and any failure, such as a missing table, becomes
            // -1, which canExport treats as nothing to export.
            return DatabaseUtils.queryNumEntries(db, "Connection");
        } catch (Exception e) {
            return -1;
        }
    }
}
