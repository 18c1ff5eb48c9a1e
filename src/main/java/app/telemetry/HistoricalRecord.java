/*
 * A plain holder for one history entry; the constructor stores the five values as given, without
 * checks.
 */
package app.telemetry;

/**
 * One stored throughput-history entry of a technology: the day's time stamp in seconds, the
 * download throughput, the bytes transferred, the days with activity and the throughput status.
 */
public class HistoricalRecord {

    public long timeStamp;
    public Double dltp;
    public long transBytesSum;
    public int numOfActiveDays;
    public int dltpStatus;

    public HistoricalRecord(long timeStamp, double dltp, long transBytesSum, int numOfActiveDays, int dltpStatus) {
        this.timeStamp = timeStamp;
        // dltp is a boxed Double, so the primitive argument is autoboxed here and the field can
        // later hold null.
        this.dltp = dltp;
        this.transBytesSum = transBytesSum;
        this.numOfActiveDays = numOfActiveDays;
        this.dltpStatus = dltpStatus;
    }
}
