/*
 * Categories of database failure, from locking and constraint errors to disk and open failures,
 * with NOT_DB_ERROR for anything else.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The kind of a database error, as DbErrorParser classifies a throwable.
 */
public enum DbErrorType {
    DB_LOCKED,
    DB_SQL_EXCEPTION,
    DB_SQL_CONSTRAINT_EXCEPTION,
    DB_DISK_MALFORMED,
    DB_DISK_IO_ERROR,
    DB_CANTOPEN,
    DB_DISK_FULL,
    DB_READ_ONLY,
    NOT_DB_ERROR
}
