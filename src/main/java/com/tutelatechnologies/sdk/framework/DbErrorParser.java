package com.tutelatechnologies.sdk.framework;

import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;

/**
 * Classifies a throwable as one of the database error kinds, or NOT_DB_ERROR.
 */
public class DbErrorParser {
    public static MultipartWriter parseDbError(Throwable t) {
        if (t instanceof SQLiteDatabaseLockedException) return MultipartWriter.DB_LOCKED;
        if (t instanceof SQLiteConstraintException) return MultipartWriter.DB_SQL_CONSTRAINT_EXCEPTION;
        if (t instanceof SQLiteDatabaseCorruptException) return MultipartWriter.DB_DISK_MALFORMED;
        if (t instanceof SQLiteDiskIOException) return MultipartWriter.DB_DISK_IO_ERROR;
        if (t instanceof SQLiteCantOpenDatabaseException) return MultipartWriter.DB_CANTOPEN;
        if (t instanceof SQLiteFullException) return MultipartWriter.DB_DISK_FULL;
        if (t instanceof SQLiteReadOnlyDatabaseException) return MultipartWriter.DB_READ_ONLY;
        if (t instanceof SQLiteException) return MultipartWriter.DB_SQL_EXCEPTION;
        return MultipartWriter.NOT_DB_ERROR;
    }
}
