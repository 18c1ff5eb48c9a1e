/*
 * Probes and repairs the SDK database and logs connection-record ages. isOpen and isHealthy turn
 * any exception into false instead of throwing. repair runs the CREATE_CONNECTION statement on the
 * database from Config.getDatabase and then reuses isHealthy, so its result is that check's
 * verdict rather than only whether the statement ran.
 */
package app.db;

/** Checks and repairs of the SDK's database, and the log of a connection record's age. */
public final class DatabaseChecks {
    /** Opens the SDK's database (read-only when asked) and says whether it is open. */
    public static boolean isOpen(boolean readOnly) {
        try {
            // A read-only request goes through the helper's readable handle; otherwise the handle
            // comes from Config.getDatabase.
            android.database.sqlite.SQLiteDatabase db = readOnly
                    ? com.tutelatechnologies.sdk.framework.DatabaseHelper.getInstance(com.tutelatechnologies.sdk.framework.Config.context).getReadableDatabase()
                    : com.tutelatechnologies.sdk.framework.Config.getDatabase();
            return db != null && db.isOpen();
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks an open database: its records can be counted and its integrity check passes. */
    public static boolean isHealthy(android.database.sqlite.SQLiteDatabase db) {
        try {
            // The count only has to run without throwing and not be negative; the integrity check
            // comes last, so && skips it once an earlier test is false.
            return db != null && db.isOpen() && com.tutelatechnologies.sdk.framework.DbStats.countRecords(db) >= 0
                    && db.isDatabaseIntegrityOk();
        } catch (Exception e) {
            return false;
        }
    }

    /** Repairs the schema (creates what is missing) and checks the database again. */
    public static boolean repair() {
        try {
            android.database.sqlite.SQLiteDatabase db = com.tutelatechnologies.sdk.framework.Config.getDatabase();
            if (db == null) {
                return false;
            }
            // Any exception from the statement lands in the catch and gives false without running
            // the health check.
            db.execSQL(com.tutelatechnologies.sdk.framework.DatabaseHelper.CREATE_CONNECTION);
            return isHealthy(db);
        } catch (Exception e) {
            return false;
        }
    }

    /** Logs the age of a connection record that is dropped or inserted incomplete. */
    public static void logConnectionAge(long elapsedMs) {
        // Only a debug log line; for example 1500 gives "Connection record age: 1500 ms".
        app.telemetry.DebugLog.logDebug("TNAT_DB_ConnInsert", "Connection record age: " + elapsedMs + " ms");
    }
}
