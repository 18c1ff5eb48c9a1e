/*
 * Runs one database export pass and reports the outcome as a "tusdk_6" broadcast. After the
 * deployment-key and ExportHelper.canExport checks it sets Config.exporting, reserves a slot and
 * closes the database unless the archive is already locked, then calls DbExporter.exportDatabase
 * and reads three flags from the returned Bundle. It then clears the database on request, resets
 * the pending-cleanup preference and records the success time or failure state through PrefsStore.
 * Config.exporting is reset on the slot-refusal, completion and exception paths.
 */
package app.telemetry;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import app.db.ExportProgress;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DbCleaner;
import com.tutelatechnologies.sdk.framework.ExportEvent;
import com.tutelatechnologies.sdk.framework.ExportHelper;
import com.tutelatechnologies.sdk.framework.ExportScheduler;
import com.tutelatechnologies.sdk.framework.ExportState;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.SdkGlobals;

public class DbExportJob implements Runnable {
    public boolean clearData;
    public boolean force;
    public boolean silent;

    public DbExportJob(boolean force, boolean silent, boolean clearData) {
        this.force = force;
        this.silent = silent;
        this.clearData = clearData;
    }

    /**
     * Receivers read the result from tusdk_3, silent from tusdk_4 and the clear flag from tusdk_5;
     * run() passes false for the clear flag on every early failure.
     */
    public static void sendBroadcast(boolean exportResult, boolean silent, boolean clearData) {
        Intent mIntent = new Intent();
        mIntent.setAction("tusdk_6");
        mIntent.putExtra("tusdk_3", exportResult);
        mIntent.putExtra("tusdk_4", silent);
        mIntent.putExtra("tusdk_5", clearData);
        BroadcastDispatcher.getInstance(Config.context).sendBroadcast(mIntent);
    }

    @Override
    public void run() {
        try {
            // An expired deployment key ends the run before canExport, so Config.exporting is
            // never set on this path.
            if (DeploymentKeyManager.isExpired(Config.context)) {
                sendBroadcast(false, this.silent, false);
                return;
            }
            if (ExportHelper.canExport(this.force, this.silent, this.clearData)) {
                Config.exporting = true;
                ExportHelper.prepare();
                ExportState.hasRun.set(true);
                // A locked archive skips slot selection, the start event and closing the database,
                // and is passed to exportDatabase as its isManual argument, which makes it
                // validate the existing archive instead of marking a new export.
                boolean locked = ExportProgress.isArchiving(SdkGlobals.state);
                long now = System.currentTimeMillis();
                long nowSeconds = NetworkUtils.toSeconds(now);
                if (!locked) {
                    int duration;
                    if (ExportScheduler.isReady()) {
                        duration = ExportScheduler.getSlot(nowSeconds);
                        // A slot value of -32768 aborts the run as a failure after resetting
                        // Config.exporting.
                        if (duration == -32768) {
                            Config.exporting = false;
                            sendBroadcast(false, this.silent, false);
                            return;
                        }
                    } else {
                        duration = ExportScheduler.getDefaultSlot();
                    }
                    if (!this.silent && SdkFlags.isSdkStarted) {
                        ExportHelper.recordEvent(now, true, ExportEvent.ExportStart, duration, null);
                    }
                    ExportProgress.recordStart(NetworkUtils.toSeconds(System.currentTimeMillis()));
                    // On API levels above 27 the database is closed before the upload; later steps
                    // fetch it again through Config.getDatabase().
                    if (Build.VERSION.SDK_INT > 27) {
                        DebugLog.logDebug("TNAT_SDK_ExportHelper", "CLOSING DB FOR EXPORT AT: " + System.currentTimeMillis());
                        Config.getDatabase().close();
                    }
                }
                // This flag stays true if anything between here and its reset below throws, since
                // the catch block does not clear it.
                PrefsStore.setBooleanPref(Config.context, "tut:DB_CLEANUP_PENDING_PREFERENCE", true);
                // Last_Export_Time is stored in milliseconds by the success branch and converted
                // to seconds here; on the locked path exportDatabase compares it with the
                // timestamp in the archived file name.
                Bundle result = DbExporter.exportDatabase(Config.context, "TNData", Config.uploadUrl, locked, NetworkUtils.toSeconds(PrefsStore.getLastExportTime(Config.context)));
                boolean exportResult = result.getBoolean("Export_Result_Flag", false);
                boolean connectivityIssue = result.getBoolean("CONNECTIVITY_ISSUE_Flag", false);
                boolean dbClearNeeded = result.getBoolean("DB_CLEAR_REQUEST_Flag", false);
                SQLiteDatabase db = Config.getDatabase();
                if (dbClearNeeded && db != null) {
                    DbCleaner.clearDatabase(db, true);
                    db = Config.getDatabase();
                }
                PrefsStore.setBooleanPref(Config.context, "tut:DB_CLEANUP_PENDING_PREFERENCE", false);
                Config.exporting = false;
                now = System.currentTimeMillis();
                long runTime = NetworkUtils.toSeconds(now);
                // With no database the run returns without recording run time, updating
                // preferences or sending a broadcast.
                if (db == null) {
                    return;
                }
                ExportHelper.markRunTime(runTime);
                if (exportResult) {
                    PrefsStore.setLongPref(Config.context, "Last_Export_Time", now);
                    DbCleaner.pending = false;
                    // The first success after a recorded connectivity failure turns
                    // LAST_EXPORT_FAILED off and FIRST_SUCCESS_EXPORT_AFTER_FAIL on.
                    if (PrefsStore.isLastExportFailed(Config.context)) {
                        PrefsStore.setBooleanPref(Config.context, "LAST_EXPORT_FAILED", false);
                        PrefsStore.setBooleanPref(Config.context, "FIRST_SUCCESS_EXPORT_AFTER_FAIL", true);
                        ExportHelper.recordFailure(true, false);
                    } else {
                        PrefsStore.setBooleanPref(Config.context, "FIRST_SUCCESS_EXPORT_AFTER_FAIL", false);
                    }
                } else {
                    // Failure bookkeeping happens only for started, non-silent runs; unlocked runs
                    // call getSlot with 0 and ignore its result, and only a connectivity issue
                    // sets LAST_EXPORT_FAILED, the flag checked on the next success.
                    if (SdkFlags.isSdkStarted && !this.silent) {
                        if (!locked) {
                            ExportScheduler.getSlot(0L);
                        }
                        if (connectivityIssue) {
                            ExportHelper.recordFailure(true, false);
                            PrefsStore.setBooleanPref(Config.context, "LAST_EXPORT_FAILED", true);
                        }
                    }
                    DebugLog.logInfo("TNAT_SDK_ExportHelper", "Export failed! Conn issue: " + connectivityIssue);
                }
                // The clear extra carries dbClearNeeded from the export result, not the clearData
                // field given to the constructor.
                sendBroadcast(exportResult, this.silent, dbClearNeeded);
                return;
            }
            sendBroadcast(false, this.silent, false);
        } catch (Exception e) {
            DebugLog.logThrowable("TNAT_SDK_ExportHelper", "Exception in ExportRunnable.", e);
            Config.exporting = false;
            sendBroadcast(false, this.silent, false);
        }
    }
}
