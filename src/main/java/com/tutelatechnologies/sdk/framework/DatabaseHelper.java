/*
 * Defines the Connection table and keeps one open helper for the process, made from the
 * application context and dropped by closeInstance. Two static helpers work outside the open
 * helper: one compares the database file's size with Config.maxDatabaseSize, the other reads the
 * AUTOINCREMENT counter in sqlite_sequence.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's "TNData" database: its schema (one "Connection" table holding a ConnectionReport's
 * fields, one column each), the shared open helper and the size limit.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * AUTOINCREMENT keeps ids from being reused after deletes, and it is what makes
     * sqlite_sequence hold the last id that getLastRowId reads.
     */
    public static final String CREATE_CONNECTION = "CREATE TABLE IF NOT EXISTS Connection ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, state INTEGER, networkType INTEGER, label TEXT, "
            + "startTime INTEGER, endTime INTEGER, signalLevel INTEGER, carrier TEXT, operatorName TEXT, "
            + "rxBytes INTEGER, txBytes INTEGER, serverHost TEXT, serverAddress TEXT, rank INTEGER, "
            + "lossCount INTEGER, jitter INTEGER, latency INTEGER, packetCount INTEGER, errorCount INTEGER, "
            + "failureCount INTEGER, sampleCount INTEGER, ipAddress TEXT, dnsAddress TEXT, "
            + "connectionStatus INTEGER, dataStatus INTEGER, accessStatus INTEGER, routes TEXT, hops TEXT, "
            + "throughputState INTEGER, tracerouteInfo TEXT, hostName TEXT, routeLog TEXT, pingState INTEGER, "
            + "pathTrace TEXT, dnsState INTEGER, httpState INTEGER, tcpState INTEGER, uploadStats TEXT, "
            + "downloadState INTEGER)";

    public static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        // Version 1; raising it makes SQLiteOpenHelper call onUpgrade on existing databases.
        super(context, "TNData", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            // A later getInstance makes a new helper.
            instance = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CONNECTION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so this only creates a
        // table that is missing.
        onCreate(db);
    }

    /** Whether the database file has reached Config.maxDatabaseSize. */
    public static boolean isLimitReached(Context context, String dbName) {
        // File.length() is 0 for a missing file, so a database not yet created never counts as
        // full.
        return context.getDatabasePath(dbName).length() >= Config.maxDatabaseSize;
    }

    /** The last id the table gave out, 0 when it gave none. */
    public static int getLastRowId(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name = ?", new String[]{table});
        try {
            // sqlite_sequence has no row for a table before its first insert or after DbCleaner
            // removes it, hence 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
