/*
 * Builds a result record from one NetworkEvent: every measurement starts at -32768, list fields
 * start at "[]", and summary is a bracketed, comma-separated string built from the event. Loadable
 * events get a four-field summary and others a thirteen-field one. The url, payload and name are
 * copied only when they contain no '[', ',' or ']', so the field count stays fixed.
 */
package app.telemetry;

import java.util.Locale;

import com.tutelatechnologies.sdk.framework.Defaults;
import com.tutelatechnologies.sdk.framework.ResolverStatus;

public final class SpeedTestResult {
    public boolean loadable = false;

    public long bytesTransferred;
    public long t1;
    public long t2;
    public long t3;
    public long t4;
    public long t5;

    public long startTime;
    public long endTime;
    public int lastUpdate;

    public int signalStrength;
    public int networkType;
    public int pingCount;
    public int packetLoss;
    public int downloadSpeed;
    public int uploadSpeed;
    public int rssi;
    public int cellLac;
    public int errorLevel;
    public int cellCid;
    public int mcc;
    public long mnc;
    public int rsrp;
    public int rsrq;
    public int snr;
    public int dbm;

    public double jitter;
    public double latencyAverage;

    public String downloadSamples;
    public String uploadSamples;
    public String serverList;
    public String connectionDetail;
    public String pingList;
    public String rawInfo;
    public String rawExtra;
    public String summary;


    /**
     * Only the event's loadable flag, url, payload, type and name are read; every other field
     * keeps its placeholder.
     */
    public SpeedTestResult(NetworkEvent event) {
        signalStrength = -32768;
        networkType = -32768;
        startTime = -32768;
        endTime = -32768;
        pingCount = -32768;
        jitter = -32768;
        packetLoss = -32768;
        downloadSpeed = -32768;
        uploadSpeed = -32768;
        bytesTransferred = -32768;
        rssi = -32768;
        cellLac = -32768;
        cellCid = -32768;
        mcc = -32768;
        mnc = -32768;
        rsrp = -32768;
        rsrq = -32768;
        snr = -32768;
        dbm = -32768;
        lastUpdate = -32768;
        downloadSamples = "[]";
        uploadSamples = "[]";
        latencyAverage = -32768;
        serverList = "[]";
        connectionDetail = Defaults.formatList(2, "-16384");
        pingList = "[]";

        summary = null;
        errorLevel = ResolverStatus.ERROR.getValue();
        t1 = -32768;
        t2 = -32768;
        t3 = -32768;
        t4 = -32768;
        t5 = -32768;
        rawInfo = "[]";
        rawExtra = "[]";

        // loadable mirrors the event and selects the summary layout below.
        loadable = event.isLoadable();

        String url ="-32768";
        // A null url and a url containing a bracket or comma both become "-32768".
        if(event.url != null && !event.url.matches(".*[\\[,\\]].*")){
            url = event.url;
        }

        // Payload has two placeholders: null gives "-16384", while a value containing a bracket or
        // comma gives "-32768".
        String payload = "-16384";
        if(event.payload != null ){
            if(!event.payload.matches(".*[\\[,\\]].*")) {
                payload = event.payload;
            } else {
                payload = "-32768";
            }
        }

        // Example: a loadable event of type 2 with url "a,b" and a null payload gives
        // "[-32768,-32768,2,-16384]".
        if(event.isLoadable()) {
            summary = String.format(Locale.ENGLISH, "[%d,%s,%d,%s]",
                    -32768,
                    url,
                    event.type,
                    payload);
        }else{
            String name = "-32768";
            if(event.name != null && !event.name.matches(".*[\\[,\\]].*")) {
                name = event.name;
            }
            // Locale.ENGLISH keeps a dot in the %f field, so the first element reads -32768.000000
            // whatever the device locale.
            summary = String.format(Locale.ENGLISH, "[%f,%s,%d,%d,%s,%s,%s,%d,%s,%d,%d,%s,%s]",
                    (double) -32768,
                    -32768,
                    -32768,
                    -32768,
                    -32768,
                    -32768,
                    -32768,
                    -32768,
                    url,
                    event.type,
                    -32768,
                    name,
                    payload);
        }
    }

}
