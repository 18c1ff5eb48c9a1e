/*
 * Value object holding an SDK deployment's identifying strings and the log locations derived from
 * them. The constructor builds a directory under the app's files dir at
 * "TLogs/<sdkReportingName>/" and places a .tdinfo file and a .tlog file, both named from
 * sdkReportingName, inside it. Equality and hashing both work on the toString() text, so only the
 * key, name and version strings decide whether two sets match.
 */
package app.telemetry;

import android.content.Context;

import java.io.File;

import strings.FileNames;
import strings.StringConcat;

public class LogFileSet {
    public final Context context;
    public final String deploymentKey;
    public final String sdkReportingName;
    public final String sdkVersion;
    public final String dbVersion;
    public final String gpsVersion;
    public final File logDir;
    public final File dinfoFile;
    public final File tlogFile;

    public LogFileSet(Context context, String deploymentKey, String sdkReportingName, String sdkVersion, String dbVer, String gpsVer) {
        this.context = context;
        this.deploymentKey = deploymentKey;
        this.sdkReportingName = sdkReportingName;
        this.sdkVersion = sdkVersion;
        this.dbVersion = dbVer;
        this.gpsVersion = gpsVer;

        // The builder holds the files-dir path followed by "/TLogs/"; StringConcat then adds
        // sdkReportingName and a trailing slash to it. Only File objects are made here, and
        // nothing is created on disk.
        String logDirPathname = StringConcat.concat(new StringBuilder().append(context.getFilesDir().getAbsolutePath()).append("/").append("TLogs").append("/"), sdkReportingName, "/");
        logDir = new File(logDirPathname);
        dinfoFile = new File(logDir, FileNames.build(sdkReportingName, ".tdinfo"));
        tlogFile = new File(logDir, FileNames.build(sdkReportingName, ".tlog"));
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) return false;
        if (!(o instanceof LogFileSet)) return false;
        LogFileSet another = (LogFileSet) o;
        return toString().equals(another.toString());
    }

    @Override
    public int hashCode() {
        return  toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("TULC: [deploymentKey=");
        builder.append(deploymentKey)
                .append(", sdkReportingName=")
                .append(sdkReportingName)
                .append(", sdkVer=")
                .append(sdkVersion)
                .append(", dbVer=")
                .append(dbVersion)
                .append(", gps_version=");
        // A null field is appended as the text "null", so null and the literal string "null"
        // compare equal.
        return StringConcat.concat(builder, gpsVersion, "]");
    }
}
