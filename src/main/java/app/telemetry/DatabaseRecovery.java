/*
 * Recovers the local SQLite store after a classified database error. recoverDatabase raises a
 * failure preference, drops cached handles through resetDatabaseHandles, then picks a strategy by
 * DbErrorType: wait out a lock, repair in place, or delete the database and temp files through
 * deleteDatabaseAndTemps. A shared final check then counts records and runs an integrity check on
 * the database; a pass clears the failure preference. The finally block always clears
 * Config.recovering and, on failure while the SDK is started, posts SessionUpdateTask.
 */
package app.telemetry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.DatabaseChecks;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DatabaseHelper;
import com.tutelatechnologies.sdk.framework.DbStats;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.DbErrorType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

import java.io.File;

/**
 * The Utility class that holds DB activities.
 */
public class DatabaseRecovery {

    /**
     * Closes and clears the cached handles first, then deletes the database only if its file
     * exists; a failed or throwing delete is logged, never thrown, so callers cannot tell whether
     * deletion worked.
     */
    public static void deleteDatabaseAndTemps(Context appContext, boolean deleteZipFile) {

        resetDatabaseHandles();

        File zipFile = null;
        String zipFullName = null;
        try {

            if (appContext.getDatabasePath("TNData").exists() == true) {
                boolean dbDeleted = appContext.deleteDatabase("TNData");

                if (dbDeleted == false) {
                        Logging.logToSink(LogLevel.WARNING.level, "TUUtilityFunctions", "SDK init fail: DB was not deleted.", null);
                }
            }
        } catch (Exception ex) {
            Logging.logToSink(LogLevel.WARNING.level, "TUUtilityFunctions", "SDK init fail: Exception.", ex);
        }



        // The zip path is only built when deleteZipFile is true; otherwise zipFullName stays null
        // when passed to deleteTempFiles.
        if (deleteZipFile) {
            zipFile = new File(appContext.getFilesDir() + "/TEMPZIP.zip");
            zipFullName = zipFile.getAbsolutePath();
        }

        boolean result = NetworkUtils.deleteTempFiles(appContext, zipFullName);

        if (!result) {
            DebugLog.logWarning("TNAT_DB_ErrorHandler", "Temps not deleted.");
        }


    }

    /**
     * Returns true for NOT_DB_ERROR, or when the database is open after the chosen strategy and
     * passes the record count and integrity check; any exception yields false.
     */
    public static boolean recoverDatabase(Context appContext, DbErrorType errorType) {
        boolean success = false;
        try {
            // The flag is raised before any work, so an exception part-way leaves it set; the
            // catch block returns false without clearing it.
            PrefsStore.setBooleanPref(appContext, "tut:DB_FAILURE_PREFERENCE", true);

            resetDatabaseHandles();
            boolean dbOpen = DatabaseChecks.isOpen(false);


            switch (errorType) {
                case DB_LOCKED:

                    DebugLog.logDebug("TNAT_DB_ErrorHandler", "DB_LOCKED");
                    if (dbOpen == false) {
                        return success;
                    }

                    SQLiteDatabase openDB = Config.getDatabase();

                    // Waits a fixed 3 seconds in 125 ms sleeps (3000 / 125 = 24 passes) without
                    // polling the lock; an interrupt is only logged and the loop continues until
                    // the deadline.
                    long endTime = System.currentTimeMillis() + 3 * 1000;

                    while (System.currentTimeMillis() < endTime) {
                        try {
                            Thread.sleep(125);
                        } catch (InterruptedException e) {
                            DebugLog.logDebug("TNAT_DB_ErrorHandler", "Thread Exception:" + e.getMessage());
                        }

                    }

                    // If still locked, handles are reset again and false is returned with the flag
                    // set; otherwise the flag is cleared before the shared final check, which can
                    // still report failure.
                    if (openDB.isDbLockedByCurrentThread()) {
                        DebugLog.logDebug("TNAT_DB_ErrorHandler", "DB is still locked");
                        resetDatabaseHandles();
                        return success;
                    } else {
                        PrefsStore.setBooleanPref(appContext, "tut:DB_FAILURE_PREFERENCE", false);
                        break;
                    }


                case DB_SQL_EXCEPTION:

                    DebugLog.logDebug("TNAT_DB_ErrorHandler", "DB_SQL_EXCEPTION:" + errorType.name());

                    // When the first open failed, handles are reset once more and the open is
                    // retried.
                    if (dbOpen == false) {
                        resetDatabaseHandles();
                        dbOpen = DatabaseChecks.isOpen(false);
                    }
                    // Repair runs only on an open database that fails the health check, and a
                    // failed repair returns false at once; a database that stays closed skips the
                    // final check, leaving success false.
                    if (dbOpen && DatabaseChecks.isHealthy(Config.getDatabase()) == false) {
                        if (DatabaseChecks.repair() == false) {
                            return success;
                        }

                    }

                    break;
                // These four kinds get no repair attempt: the database and the temp zip are
                // deleted, then isOpen is queried again for the final check.
                case DB_SQL_CONSTRAINT_EXCEPTION:
                case DB_DISK_MALFORMED:
                case DB_DISK_IO_ERROR:
                case DB_CANTOPEN:
                    DebugLog.logDebug("TNAT_DB_ErrorHandler", "DB error:" + errorType.name());
                    deleteDatabaseAndTemps(appContext, true);

                    dbOpen = DatabaseChecks.isOpen(false);
                    break;


                case DB_DISK_FULL:
                    DebugLog.logDebug("TNAT_DB_ErrorHandler", "DB_DISK_FULL");
                    // Short-circuit means repair is only tried on an open database; if closed or
                    // repair fails, the database and temps are deleted but deleteZipFile is false.
                    if (dbOpen == false || DatabaseChecks.repair() == false) {
                        deleteDatabaseAndTemps(appContext, false);
                        dbOpen = DatabaseChecks.isOpen(false);
                    }

                    break;


                case DB_READ_ONLY:
                    DebugLog.logDebug("TNAT_DB_ErrorHandler", "DB Disk is READ ONLY");
                    if (dbOpen == false) {
                        return success;
                    }
                    SQLiteDatabase readOnlyDB = Config.getDatabase();
                    // Still read-only after the handle reset means the condition persists, so
                    // false is returned with the flag left set.
                    if (readOnlyDB.isReadOnly()) {
                        return success;
                    }

                    PrefsStore.setBooleanPref(appContext, "tut:DB_FAILURE_PREFERENCE", false);
                    break;

                // Returns true without clearing the failure flag raised above; the finally block
                // still runs.
                case NOT_DB_ERROR:
                    success = true;
                    return success;

                default:
                    break;


            }


            // A null database or a negative record count is failure; otherwise the integrity check
            // decides. If dbOpen is false, success stays false.
            if (dbOpen) {
                SQLiteDatabase database = Config.getDatabase();
                if (database != null) {
                    long counter = DbStats.countRecords(database);
                    if (counter >= 0) {
                        success = database.isDatabaseIntegrityOk();
                    } else {

                        success = false;
                    }
                } else {
                    success = false;
                }
            }


            if (success) {
                PrefsStore.setBooleanPref(appContext, "tut:DB_FAILURE_PREFERENCE", false);
            }

            return success;
        } catch (Exception ex) {
            DebugLog.logDeadSystem("TNAT_DB_ErrorHandler", "Error during auto repair of DB.", "");

            success = false;

            return success;
        } finally {
            // The finally block always clears Config.recovering. On failure while the SDK is started
            // it also posts SessionUpdateTask.
            DebugLog.logInfo("TNAT_DB_ErrorHandler", "DB recovery done: " + success);
            if (SdkFlags.isSdkStarted && success == false) {
                MainThreadExecutor.execute(new SessionUpdateTask());
            }


            Config.recovering = false;
        }
    }


    /**
     * Clears both cached handles in Config and closes the helper instance, then blocks the calling
     * thread for 500 ms; an interrupt is logged and the method returns normally.
     */
    public static void resetDatabaseHandles() {
        Config.databaseHandle = null;
        Config.cachedDatabase = null;

        DatabaseHelper.closeInstance();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {

            DebugLog.logDebug("TNAT_DB_ErrorHandler", "Thread Exception:" + e.getMessage());
        }
    }


}
