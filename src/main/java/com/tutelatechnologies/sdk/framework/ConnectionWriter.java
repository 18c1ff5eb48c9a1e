/*
 * Turns a ConnectionReport into one row of the Connection table and returns the new row id in a
 * Bundle. The column names here must match DatabaseHelper.CREATE_CONNECTION, so a new report field
 * needs a column there and a put here.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.telemetry.ConnectionReport;

/**
 * Writes connection records into the "Connection" table, one column a report field.
 */
public class ConnectionWriter {

    /** Inserts the report: "CONN_ID" is its row id (-1 when none), "Success" whether it was written. */
    public static Bundle insert(ConnectionReport r) {
        ContentValues v = new ContentValues();
        // The state is stored as its code and must be non-null; ConnectionValidator.shouldInsert
        // rejects reports without one.
        v.put("state", r.state.getCode());
        v.put("networkType", r.networkType);
        v.put("label", r.label);
        v.put("startTime", r.startTime);
        v.put("endTime", r.endTime);
        v.put("signalLevel", r.signalLevel);
        v.put("carrier", r.carrier);
        v.put("operatorName", r.operatorName);
        v.put("rxBytes", r.rxBytes);
        v.put("txBytes", r.txBytes);
        v.put("serverHost", r.serverHost);
        v.put("serverAddress", r.serverAddress);
        v.put("rank", r.rank);
        v.put("lossCount", r.lossCount);
        v.put("jitter", r.jitter);
        v.put("latency", r.latency);
        v.put("packetCount", r.packetCount);
        v.put("errorCount", r.errorCount);
        v.put("failureCount", r.failureCount);
        v.put("sampleCount", r.sampleCount);
        v.put("ipAddress", r.ipAddress);
        v.put("dnsAddress", r.dnsAddress);
        v.put("connectionStatus", r.connectionStatus);
        v.put("dataStatus", r.dataStatus);
        v.put("accessStatus", r.accessStatus);
        v.put("routes", r.routes);
        v.put("hops", r.hops);
        v.put("throughputState", r.throughputState);
        v.put("tracerouteInfo", r.tracerouteInfo);
        v.put("hostName", r.hostName);
        v.put("routeLog", r.routeLog);
        v.put("pingState", r.pingState);
        v.put("pathTrace", r.pathTrace);
        v.put("dnsState", r.dnsState);
        v.put("httpState", r.httpState);
        v.put("tcpState", r.tcpState);
        v.put("uploadStats", r.uploadStats);
        v.put("downloadState", r.downloadState);
        // getDatabase returns null when no context is set or the database can't be opened; then
        // nothing is inserted and the result reports failure.
        SQLiteDatabase db = Config.getDatabase();
        // SQLiteDatabase.insert also returns -1 when the insert fails, so both cases give Success
        // false.
        long id = db == null ? -1 : db.insert("Connection", null, v);
        Bundle result = new Bundle();
        // The long row id is narrowed to int here.
        result.putInt("CONN_ID", (int) id);
        result.putBoolean("Success", id != -1);
        return result;
    }
}
