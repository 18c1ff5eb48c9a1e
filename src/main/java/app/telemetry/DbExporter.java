/*
 * Uploads a zipped database archive kept as TEMPZIP.zip in the app's files directory and reports
 * the outcome in a Bundle holding Export_Result_Flag, CONNECTIVITY_ISSUE_Flag and
 * DB_CLEAR_REQUEST_Flag. exportDatabase either marks a new export or, in isManual mode, validates
 * the existing archive, then renames it with a seconds timestamp, uploads it through FileUploader
 * and deletes temporary files. startExport runs the same steps on a new thread via ExportRunnable,
 * which clears the database when asked and broadcasts the result through sendExportResult.
 */
package app.telemetry;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DbCleaner;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import diagnostics.ErrorLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

public final class DbExporter {

    /**
     * Passes isManual false and a start timestamp of 0, so the archive is marked as a new export
     * rather than validated.
     */
    public static class ExportRunnable implements Runnable {

        public ExportRequest request;

        public ExportRunnable(ExportRequest exportRequest) {
            this.request = exportRequest;
        }

        @Override
        public void run() {
            try {
                Bundle result = DbExporter.exportDatabase(this.request.context, this.request.tableName, this.request.filePath, false, 0);
                if (result.getBoolean("DB_CLEAR_REQUEST_Flag", false)) {
                    // A failed clear is only logged; the result broadcast below still goes out.
                    try {
                        DbCleaner.clearDatabase(this.request.database, true);
                        Config.getDatabase();
                    } catch (Exception e) {
                        Logging.logToSink(LogLevel.ERROR.level, "TUExportDB", "Cannot clear DB after manual export attempt", e);
                    }
                }
                DbExporter.sendExportResult(this.request.context, result.getBoolean("Export_Result_Flag", false), this.request.isAppOpen);
            } catch (Exception e2) {
                Logging.logToSink(LogLevel.ERROR.level, "TUExportDB", "Exception during manual export(ExportDBRunnable).", e2);
            }
        }
    }

    /**
     * If the thread cannot be started, the error is logged as a warning and swallowed, so no
     * result broadcast is sent.
     */
    public static void startExport(Context context, String tableName, SQLiteDatabase database, String filePath, boolean isAppOpen) {
        try {
            new Thread(new ExportRunnable(new ExportRequest(context, tableName, database, filePath, isAppOpen))).start();
        } catch (InternalError e) {
            Logging.logToSink(LogLevel.WARNING.level, "TUExportDB", "InternalError while starting exportDB thread.", null);
        } catch (OutOfMemoryError e2) {
            Logging.logToSink(LogLevel.WARNING.level, "TUExportDB", "OOM while starting exportDB thread.", null);
        }
    }

    /**
     * Every early return hands back an empty Bundle, so callers reading the flags with a false
     * default see all three as false.
     */
    public static Bundle exportDatabase(Context context, String tableName, String filePath, boolean isManual, long startTimestamp) {
        Bundle result = new Bundle();
        boolean exportFileSent = false;
        try {
            long currentTimeSeconds = System.currentTimeMillis()/1000;
            File oldTempZip = new File(context.getFilesDir() + "/" + "TEMPZIP.zip");
            // In isManual mode the archive must pass isValidArchive and must not hold a database
            // older than startTimestamp; any failure here, including a missing first entry or a
            // non-numeric name, deletes the temporary files and returns empty.
            if (!isManual) {
                NetworkUtils.markExportStarted(context, tableName, startTimestamp);
            } else {
                ZipInputStream zipStream = null;
                try {
                    try {
                        if (!NetworkUtils.isValidArchive(context,oldTempZip)) {
                            NetworkUtils.deleteTempFiles(context,null);
                            return result;
                        }
                        zipStream = new ZipInputStream(new FileInputStream(oldTempZip));
                        // For an entry named TNData_500.sqlite the text between the last "TNData_"
                        // and ".sqlite" is 500; with startTimestamp 600 the archive counts as a
                        // duplicate and is discarded.
                        String entryName = zipStream.getNextEntry().getName();
                        // an archived database older than the given timestamp is a leftover duplicate
                        if (entryName.contains("TNData_")
                                && Long.parseLong(entryName.substring(entryName.lastIndexOf("TNData_") + 7, entryName.lastIndexOf(".sqlite"))) < startTimestamp) {
                            Logging.logToSink(LogLevel.DEBUG.level, "TUExportDB", "Duplicate DB file detected in archive #2", null);
                            NetworkUtils.deleteTempFiles(context,null);
                            return result;
                        }
                    } catch (Exception e) {
                        NetworkUtils.deleteTempFiles(context,null);
                        return result;
                    }
                } finally {
                    // Runs after every return in the block above, so the zip stream is closed on
                    // the early exits as well.
                    NetworkUtils.closeQuietly(zipStream);
                }
            }
            // Reached by both modes; without a regular TEMPZIP.zip file there is nothing to
            // upload.
            if (!oldTempZip.exists() || !oldTempZip.isFile()) {
                NetworkUtils.deleteTempFiles(context, null);
                return result;
            }
            // For tableName TNData at 1000 seconds the archive is renamed to TNData_1000.zip in
            // the files directory.
            File tempZipFile = new File(context.getFilesDir() + "/" + tableName + "_" + currentTimeSeconds + ".zip");
            // A failed rename, or a renamed file that is missing or empty, ends the export with an
            // empty result.
            if (!NetworkUtils.renameFile(oldTempZip, tempZipFile) || !tempZipFile.exists() || tempZipFile.length() == 0) {
                NetworkUtils.deleteTempFiles(context,null);
                return result;
            }
            exportFileSent = FileUploader.uploadFile(context, filePath, tableName, tempZipFile, false);
            if (exportFileSent) {
                if (!NetworkUtils.deleteTempFiles(context, null)) {
                    Logging.logToSink(LogLevel.WARNING.level, "TUExportDB", "Could not delete dbFile 2)", null);
                }
            } else {
                result.putBoolean("CONNECTIVITY_ISSUE_Flag", true);
                // After a failed upload the original archive path is passed to deleteTempFiles. The
                // success branch passes null instead.
                if (!NetworkUtils.deleteTempFiles(context, oldTempZip.getAbsolutePath())) {
                    Logging.logToSink(LogLevel.WARNING.level, "TUExportDB", "Could not delete temp files 3", null);
                }
            }
            // DB_CLEAR_REQUEST_Flag is set whenever the upload was attempted, whether it succeeded
            // or not.
            result.putBoolean("Export_Result_Flag", exportFileSent);
            result.putBoolean("DB_CLEAR_REQUEST_Flag", true);
            return result;
        } catch (Exception e2) {
            // On an exception the clear request follows whether the upload had already succeeded,
            // the connectivity flag is always set, and Export_Result_Flag is left unset so it
            // reads as false.
            ErrorLog.log(e2, new StringBuilder("Exception during Exporting files: "), LogLevel.WARNING.level, "TUExportDB", e2);
            try {
                if (!NetworkUtils.deleteTempFiles(context, null)) {
                    Logging.logToSink(LogLevel.WARNING.level, "TUExportDB", "Could not delete temp files 4", null);
                }
            } catch (Exception e1) {
                Logging.logToSink(LogLevel.ERROR.level, "TUExportDB", "Could not delete temp files 5.", e1);
            }
            result.putBoolean("CONNECTIVITY_ISSUE_Flag", true);
            result.putBoolean("DB_CLEAR_REQUEST_Flag", exportFileSent);
            return result;
        }
    }

    /**
     * The Boolean arguments are unboxed, so a null argument throws inside the try and is only
     * logged; a success also resets DbCleaner.pending, and unlike the broadcast in DbExportJob
     * this one carries no tusdk_5 extra.
     */
    public static void sendExportResult(Context context, Boolean exportSuccess, Boolean isAppOpen) {
        try {
            if (exportSuccess) {
                DbCleaner.pending = false;
            }
            boolean success = exportSuccess;
            boolean appOpen = isAppOpen;
            Intent mIntent = new Intent();
            mIntent.setAction("tusdk_6");
            mIntent.putExtra("tusdk_3", success);
            mIntent.putExtra("tusdk_4", appOpen);
            BroadcastDispatcher.getInstance(context).sendBroadcast(mIntent);
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Warning: "), LogLevel.WARNING.level, "TUExportDB", e);
        }
    }
}
