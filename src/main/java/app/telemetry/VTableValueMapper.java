package app.telemetry;

import android.content.ContentValues;

// Maps a test result to VTable values
public final class VTableValueMapper {

    /**
     * Both constants hold the same string, so the table and its alias name one table.
     */
    public static final String TABLE_NAME = "VTableABR";
    public static final String TABLE_ALIAS = "VTableABR";

    /**
     * Puts the values of a SpeedTestResult into a ContentValues object.
     * @param testResult the current result
     * @return the values for the VTableABR table
     */
    public static ContentValues toContentValues(SpeedTestResult testResult) {
        // Keys are column names, matched by name, not by field order: t3 goes to TVA22 and t1 to
        // TVA23. Renaming a key moves a value into another column.
        ContentValues values = new ContentValues();

        values.put("TVA0", testResult.signalStrength);
        values.put("TVA1", testResult.networkType);

        values.put("TVA2", testResult.startTime); // test start time

        values.put("TVA3", testResult.endTime); // test end time

        values.put("TVA4", testResult. summary);

        values.put("TVA5", testResult.pingCount);

        values.put("TVA6", testResult.jitter);

        values.put("TVA7", testResult.bytesTransferred);

        values.put("TVA8", testResult.rssi);

        values.put("TVA9", testResult.cellLac);

        values.put("TVA10", testResult.mcc);

        values.put("TVA11", testResult.lastUpdate); // time of the test's last update

        values.put("TVA12", testResult.mnc);

        values.put("TVA13", testResult.uploadSamples); // upload samples
        values.put("TVA14", testResult.rawInfo);
        values.put("TVA15", testResult.pingList);
        values.put("TVA16", testResult.rsrp);
        values.put("TVA17", testResult.rsrq);
        values.put("TVA18", testResult.snr);
        values.put("TVA19", testResult.downloadSamples); // download samples
        values.put("TVA20", testResult.dbm);
        values.put("TVA21", testResult.errorLevel);

        values.put("TVA22", testResult.t3);
        values.put("TVA23", testResult.t1);
        values.put("TVA24", testResult.t2);
        values.put("TVA25", testResult.t4);
        values.put("TVA26", testResult.t5);
        values.put("TVA27", testResult.rawExtra); // additional information

        return values;
    }
}
