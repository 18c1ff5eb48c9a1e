/*
 * Immutable holder of one HTTP response that can be written to a Parcel.
 */
package com.tutelatechnologies.sdk.framework;

import android.os.Parcel;

import app.telemetry.ParcelableContract;

import java.util.List;
import java.util.Map;

/**
 * One HTTP response as HttpDownloader reads it: status, header fields, body and the server's Date in seconds.
 */
public class DownloadResponse implements ParcelableContract {
    public final int statusCode;
    public final Map<String, List<String>> headers;
    public final byte[] body;
    public final long serverTime;

    public DownloadResponse(int statusCode, Map<String, List<String>> headers, byte[] body, long serverTime) {
        this.statusCode = statusCode;
        // The map and the array are stored as given, not copied, so later changes made by the
        // caller show up here.
        this.headers = headers;
        this.body = body;
        this.serverTime = serverTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in field order, and whatever reads the parcel back must read the int,
        // map, bytes and long in this same order.
        dest.writeInt(statusCode);
        dest.writeMap(headers);
        dest.writeByteArray(body);
        dest.writeLong(serverTime);
    }
}
