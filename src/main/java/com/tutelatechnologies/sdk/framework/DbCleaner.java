/*
 * Empties the Connection table and can also reset its id counter.
 */
package com.tutelatechnologies.sdk.framework;

import android.database.sqlite.SQLiteDatabase;

/**
 * Clears the exported records.
 */
public class DbCleaner {
    /** Set while exported records wait to be cleared. */
    public static boolean pending;

    /** Deletes every connection record; with resetIds the next record is id 1 again. */
    public static void clearDatabase(SQLiteDatabase db, boolean resetIds) {
        pending = true;
        db.delete("Connection", null, null);
        if (resetIds) {
            // Removing the table's sqlite_sequence row makes getLastRowId return 0 and gives the
            // next insert id 1.
            db.delete("sqlite_sequence", "name = ?", new String[]{"Connection"});
        }
        pending = false;
    }
}
