/*
 * Writes one connection report to the SQLite store on a worker thread, then updates process-wide
 * state and fires follow-up events. run makes its checks in this order: a database exists, no
 * export or archive is under way, the data table is under its limit, and an incomplete report
 * passes the validator. It then inserts the row, resolves the row id and passes the outcome to
 * onInserted. Shared Config flags and SdkController calls carry state between this task and the
 * rest of the program.
 */
package app.telemetry;

import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.Bundle;

import app.db.DatabaseChecks;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.ConnectionValidator;
import com.tutelatechnologies.sdk.framework.ConnectionWriter;
import com.tutelatechnologies.sdk.framework.DatabaseHelper;
import com.tutelatechnologies.sdk.framework.Generation;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.SdkController;
import com.tutelatechnologies.sdk.framework.TriggerType;

import java.util.Locale;

public class ConnectionInsertTask implements Runnable {
    /**
     * run and onInserted both read this report. Its isComplete flag decides whether the validator
     * gates the insert and which event is fired afterwards.
     */
    public final ConnectionReport data;


    public ConnectionInsertTask(ConnectionReport report) {
        this.data = report;
    }

    @Override
    public void run() {
        

        try {
            // get a reference to the database
            SQLiteDatabase db = Config.getDatabase();
            if (db == null) {
                DebugLog.logDebug("TNAT_DB_ConnInsert", "DB instance null. DB insert aborted.");
                

                return;
            }

            // Both flags are copied into locals first, so the check and the log message see the
            // same values even if another thread changes the shared flags meanwhile.
            final boolean midExport = Config.exporting;
            final boolean midArchive = Config.archivingInProgress;
            if (midExport || midArchive) {
                final String msg = "Mid export, not inserting CONNECTION record because of: midExport= " + midExport + " midArchive= " + midArchive;
                // Clearing the pending flag and calling finishConnectionInsert releases the insert
                // slot before returning without a write.
                Config.pendingConnectionInsert = false;
                DebugLog.logDebug("TNAT_DB_ConnInsert", msg);
                SdkController.finishConnectionInsert();
                return;
            }
            
            // When the data table has reached its size limit the row is skipped, but the report's
            // age is still logged.
            if (DatabaseHelper.isLimitReached(Config.context, "TNData")) {
                
                DatabaseChecks.logConnectionAge(this.data.getElapsed());
                Config.pendingConnectionInsert = false;
                SdkController.finishConnectionInsert();
                return;
            }

            DebugLog.logDebug("TNAT_DB_ConnInsert", "*** DB INSERT - CONN data ***");

            // Complete reports skip the validator and open the insert through
            // beginConnectionInsert. Incomplete ones must pass ConnectionValidator.shouldInsert,
            // and a rejected one ends with only finishConnectionInsert.
            boolean done = this.data.isComplete;
            if (!done) {
                boolean shouldInsert = ConnectionValidator.shouldInsert(this.data);
                if (!shouldInsert) {
                    SdkController.finishConnectionInsert();
                    return;
                }
                else
                {
                    DatabaseChecks.logConnectionAge(this.data.getElapsed());
                }
            } else {
                
                SdkController.beginConnectionInsert();
            }

            Bundle result = ConnectionWriter.insert(this.data);
            final int connId = result.getInt("CONN_ID");
            int current = connId;
            // A writer result of -1 falls back to the table's last row id, and a last id of 0 is
            // raised to 1. Example: writer -1 and last row 0 give a connection id of 1.
            if (connId == -1) {
                current = DatabaseHelper.getLastRowId(db, "Connection");
                if (current == 0) {
                    current = 1;
                }
            }

            Config.connectionId = current;
            
            // For an incomplete report given id 7, a ConnectionEnd event is scheduled for the
            // preceding id 6 at this report's start time. Id 1 has no preceding id and schedules
            // nothing.
            if (!this.data.isComplete && current != 1) {
                SdkController.scheduleEvent(
                    data.startTime,
                    true,
                    TriggerType.ConnectionEnd,
                    current - 1, null
                );
            }
            // The finish call and the cleared pending flag both come before onInserted, so
            // follow-up events start with the insert slot already released.
            SdkController.finishConnectionInsert();
            Config.pendingConnectionInsert = false;
            
            final boolean success = result.getBoolean("Success");
            final int connectionId = current;
            onInserted(data, success, connectionId);

        } catch (Exception e) {
            DebugLog.logThrowable("TNAT_DB_ConnInsert", "Error during DB Insert.", e);
        }
    }

    /**
     * On success, copies the report's network details into Config and samples the traffic
     * counters. In either case it logs the outcome and posts event dispatch to the main thread,
     * where the report's flags and the resolved id choose the event.
     */
    public final void onInserted(final ConnectionReport data, boolean success, final int connectionId) {
        String msg;
        if (success) {
            final int tech = data.state.getCode();
            
            Config.networkType = NetworkType.fromCode(tech);
            Config.operatorName = data.operatorName;
            // Host and address are joined with a pipe, giving text of the form "host|address".
            Config.serverHostAddress = String.format(Locale.ENGLISH, "%s|%s", data.serverHost, data.serverAddress);
            Config.networkInfo = RadioTechnology.fromCode(data.networkType);
            Config.generation = Generation.fromCode(data.dataStatus);
            Config.endTime = data.endTime;
            Config.signalLevel = data.signalLevel;
            
            NetworkType type = Config.networkType;
            try
            {
                // Wi-Fi types take the device-wide totals and mobile types the mobile-only
                // counters. Any other type, or any exception while reading, stores -32768 for both
                // directions.
                if(!NetworkUtils.isWifiType(type)){
                    if (NetworkUtils.isMobileType(type)) {
                                        
                        Config.setRxBytes(TrafficStats.getMobileRxBytes());
                        Config.txBytes = TrafficStats.getMobileTxBytes();
                    }
                    else
                    {
                        final long dDefaultSetting = -32768;
                        Config.setRxBytes(dDefaultSetting);
                        Config.txBytes = dDefaultSetting;
                    }
                }
                else
                {
                    Config.setRxBytes(TrafficStats.getTotalRxBytes());
                    Config.txBytes = TrafficStats.getTotalTxBytes();
                }
            } catch (Exception e)
            {
                final long dDefaultSetting = -32768;
                Config.setRxBytes(dDefaultSetting);
                Config.txBytes = dDefaultSetting;
            }
            
                        
                        
            msg = "*** DB INSERT DONE: CONNECTION: SUCCESS ***";
            
        } else {
            msg = "*** DB INSERT DONE: CONNECTION: FAIL ***";
            
        }
        DebugLog.logDebug("TNAT_DB_ConnInsert", msg);

        // Complete reports fire OnStart when Config.startedFromApp is set and OnServiceStart
        // otherwise. For id 1, a valid report schedules OnArchive for now and checks the archive,
        // a cancelled one fires OnExport, and a report that is neither fires nothing. Any other id
        // fires ConnectionChange. This runs whether or not the insert succeeded.
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                if (data.isComplete ) {
                    TriggerType event = Config.startedFromApp ? TriggerType.OnStart : TriggerType.OnServiceStart;
                    SdkController.fireEvent(event, data.startTime);
                } else if (connectionId == 1) {
                    if (data.isValid) {
                        SdkController.scheduleEvent(System.currentTimeMillis(), true, TriggerType.OnArchive, connectionId, null);
                        SdkController.checkArchive();
                    } else if (data.isCancelled) {
                        SdkController.fireEvent(TriggerType.OnExport, data.startTime);
                    }
                } else {
                    SdkController.fireEvent(TriggerType.ConnectionChange, data.startTime);
                }
            }
        });
        
    }
    

    
}
