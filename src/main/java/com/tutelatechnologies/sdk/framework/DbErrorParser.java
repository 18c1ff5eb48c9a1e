/*
 * Maps a throwable to a DbErrorType, checking the specific SQLite exception classes before the
 * general one; anything else, including null, gives NOT_DB_ERROR.
 */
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
    public static DbErrorType parseDbError(Throwable t) {
        if (t instanceof SQLiteDatabaseLockedException) return DbErrorType.DB_LOCKED;
        if (t instanceof SQLiteConstraintException) return DbErrorType.DB_SQL_CONSTRAINT_EXCEPTION;
        if (t instanceof SQLiteDatabaseCorruptException) return DbErrorType.DB_DISK_MALFORMED;
        if (t instanceof SQLiteDiskIOException) return DbErrorType.DB_DISK_IO_ERROR;
        if (t instanceof SQLiteCantOpenDatabaseException) return DbErrorType.DB_CANTOPEN;
        if (t instanceof SQLiteFullException) return DbErrorType.DB_DISK_FULL;
        if (t instanceof SQLiteReadOnlyDatabaseException) return DbErrorType.DB_READ_ONLY;
        // Every class checked above extends SQLiteException, so this check must stay last; moved
        // earlier, it would classify all of them as DB_SQL_EXCEPTION.
        if (t instanceof SQLiteException) return DbErrorType.DB_SQL_EXCEPTION;
        return DbErrorType.NOT_DB_ERROR;
    }
}
