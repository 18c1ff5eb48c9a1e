/*
 * Holds one network measurement as flat public fields, each starting at a sentinel or at a
 * NOT_PERFORMED code from the framework enums. One constructor sets every field straight from its
 * arguments. The other copies from a ConnectionSnapshot: it fills the shared fields first, then a
 * cellular set, a Wi‑Fi set, or an all-missing set for an UNKNOWN snapshot of neither kind.
 * getElapsed derives a duration from startTime through NetworkUtils.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.BearerStatus;
import com.tutelatechnologies.sdk.framework.ChannelWidth;
import com.tutelatechnologies.sdk.framework.ConnectionStatus;
import com.tutelatechnologies.sdk.framework.DataAllowedState;
import com.tutelatechnologies.sdk.framework.Defaults;
import com.tutelatechnologies.sdk.framework.Generation;
import com.tutelatechnologies.sdk.framework.MeteredState;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.PreferredNetworkMode;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.SecurityType;
import com.tutelatechnologies.sdk.framework.TransportType;
import com.tutelatechnologies.sdk.framework.WifiStandard;

public class ConnectionReport {

    // Placeholder defaults, overwritten by the constructors
    public NetworkType state = NetworkType.UNKNOWN;
    /**
     * Numbers start at -16384, text fields at the string "-16384", and list-like strings at "[]".
     */
    public int networkType = RadioTechnology.UNKNOWN.getCode();
    public String label = "-16384";
    public long startTime = -16384;
    public long endTime = -16384;
    public int signalLevel = -16384;
    public String carrier = "-16384";
    public String operatorName = "-16384";
    public long rxBytes = -16384;
    public long txBytes = -16384;
    public String serverHost = "-16384";
    public String serverAddress = "-16384";
    public int rank = -16384;
    public int lossCount = -16384;
    public int jitter = -16384;
    public int latency = -16384;
    public int packetCount = -16384;
    public int errorCount = -16384;
    public int failureCount = -16384;
    public int sampleCount = -16384;
    public String ipAddress = "-16384";
    public String dnsAddress = "-16384";
    /**
     * Each status field starts at its enum's NOT_PERFORMED constant. The snapshot constructor
     * changes these to UNKNOWN or ERROR constants only in its UNKNOWN branch.
     */
    public int connectionStatus = ChannelWidth.NOT_PERFORMED.getCode();
    public int dataStatus = Generation.NOT_PERFORMED.getCode();
    public int accessStatus = MeteredState.NOT_PERFORMED.getValue();
    public String routes = "[]";
    public String hops = "[]";
    public int throughputState = WifiStandard.NOT_PERFORMED.getCode();
    public String tracerouteInfo = "[]";
    public String hostName = "-16384";
    public String routeLog = "[]";
    public int pingState = DataAllowedState.NOT_PERFORMED.getValue();
    public String pathTrace = "[]";
    public int dnsState = SecurityType.NOT_PERFORMED.getCode();
    public int httpState = ConnectionStatus.NOT_PERFORMED.getValue();
    public int tcpState = BearerStatus.NOT_PERFORMED.getValue();
    public String uploadStats = Defaults.formatList(1, String.valueOf(TransportType.NOT_PERFORMED.getCode()));
    public int downloadState = PreferredNetworkMode.NOT_PERFORMED.getValue();

    /**
     * Neither constructor sets these flags, so every new report starts with all three false.
     */
    public boolean isComplete = false;
    public boolean isValid = false;
    public boolean isCancelled = false;

    /**
     * Assigns each argument to its field with no checks, so nulls and sentinels pass straight
     * through. dataStatus comes before connectionStatus here, the reverse of the field order, so
     * swapped arguments compile silently.
     */
    public ConnectionReport(NetworkType state, int networkType, String label,
                            long startTime, long endTime, int signalLevel,
                            String carrier, String operatorName, long rxBytes,
                            long txBytes, String serverHost, String serverAddress,
                            int rank, int lossCount, int jitter, int latency,
                            int packetCount, int errorCount, int failureCount,
                            int sampleCount, String ipAddress, String dnsAddress,
                            int dataStatus, int connectionStatus, int accessStatus,
                            String routes, String hops, int throughputState,
                            String tracerouteInfo, String hostName, String routeLog,
                            int pingState, String pathTrace, int dnsState,
                            int httpState, int tcpState, String uploadStats,
                            int downloadState) {
        this.state = state;
        this.networkType = networkType;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.signalLevel = signalLevel;
        this.carrier = carrier;
        this.operatorName = operatorName;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.serverHost = serverHost;
        this.serverAddress = serverAddress;
        this.rank = rank;
        this.lossCount = lossCount;
        this.jitter = jitter;
        this.latency = latency;
        this.packetCount = packetCount;
        this.errorCount = errorCount;
        this.failureCount = failureCount;
        this.sampleCount = sampleCount;
        this.ipAddress = ipAddress;
        this.dnsAddress = dnsAddress;
        this.dataStatus = dataStatus;
        this.connectionStatus = connectionStatus;
        this.accessStatus = accessStatus;
        this.routes = routes;
        this.hops = hops;
        this.throughputState = throughputState;
        this.tracerouteInfo = tracerouteInfo;
        this.hostName = hostName;
        this.routeLog = routeLog;
        this.pingState = pingState;
        this.pathTrace = pathTrace;
        this.dnsState = dnsState;
        this.httpState = httpState;
        this.tcpState = tcpState;
        this.uploadStats = uploadStats;
        this.downloadState = downloadState;
    }

    /**
     * Passes startTime as stored; for a snapshot-built report that is the snapshot's timestamp,
     * even in the UNKNOWN branch.
     */
    public long getElapsed() {
        return NetworkUtils.elapsedSince(startTime);
    }

    /**
     * A null info throws NullPointerException at the first read, before any subtype check.
     */
    public ConnectionReport(ConnectionSnapshot info) {
        this.state = info.category;
        this.startTime = info.timestamp;
        this.rank = info.timezoneOffset;
        this.routeLog = info.capabilities;
        this.uploadStats = info.transports;

        // CellConnectionInfo is tested first. Its branch leaves carrier, operatorName, rxBytes,
        // txBytes, latency, connectionStatus, throughputState, hostName and dnsState at their
        // defaults.
        if (info instanceof CellConnectionInfo) {
            CellConnectionInfo cellInfo = (CellConnectionInfo) info;
            networkType = cellInfo.technology;
            label = cellInfo.networkName;
            endTime = cellInfo.cellId;
            signalLevel = cellInfo.rssi;
            serverHost = cellInfo.plmn;
            serverAddress = cellInfo.carrierName;
            lossCount = cellInfo.cellLac;
            packetCount = cellInfo.voiceState;
            jitter = cellInfo.dataState;
            errorCount = cellInfo.bandwidth;
            failureCount = cellInfo.signalLevel;
            sampleCount = cellInfo.cellType;
            ipAddress = cellInfo.dataRestrictionInfo;
            dnsAddress = cellInfo.operatorName;
            // connectionType is the only value read through a method call, so a null
            // connectionType throws here.
            dataStatus = cellInfo.connectionType.getCode();
            accessStatus = cellInfo.networkState;
            routes = cellInfo.neighborCells;
            hops = cellInfo.cellInfoJson;
            tracerouteInfo = cellInfo.locationInfo;
            pingState = cellInfo.dataAllowedState;
            pathTrace = cellInfo.cellInfos;
            httpState = cellInfo.connectionStatus;
            downloadState = cellInfo.preferredNetworkMode;
            tcpState = cellInfo.bearerStatus;
        } else if (info instanceof WifiConnectionInfo) {
            // The Wi‑Fi branch writes eight fields. The radio-side ones, such as networkType,
            // label, signalLevel and the cell lists, keep their -16384, "[]" or NOT_PERFORMED
            // defaults.
            WifiConnectionInfo wifiInfo = (WifiConnectionInfo) info;
            carrier = wifiInfo.bssid;
            operatorName = wifiInfo.ssid;
            latency = wifiInfo.frequency;
            connectionStatus = wifiInfo.channelWidth;
            accessStatus = wifiInfo.networkState;
            throughputState = wifiInfo.wifiStandard;
            hostName = wifiInfo.provisionerName;
            dnsState = wifiInfo.securityType;
        } else if (info.category == NetworkType.UNKNOWN) {
            // Unknown connection: mark every value as missing
            carrier = Short.MIN_VALUE + "";
            // Short.MIN_VALUE is -32768, and adding "" gives the text "-32768", unlike the -16384
            // defaults. A snapshot of another category that is neither subtype skips this branch
            // and keeps those defaults.
            operatorName = Short.MIN_VALUE + "";
            rxBytes = Short.MIN_VALUE;
            txBytes = Short.MIN_VALUE;
            latency = Short.MIN_VALUE;
            label = Short.MIN_VALUE + "";
            endTime = Short.MIN_VALUE;
            signalLevel = Short.MIN_VALUE;
            serverAddress = Short.MIN_VALUE + "";
            serverHost = Short.MIN_VALUE + "";
            lossCount = Short.MIN_VALUE;
            packetCount = Short.MIN_VALUE;
            jitter = Short.MIN_VALUE;
            errorCount = Short.MIN_VALUE;
            failureCount = Short.MIN_VALUE;
            networkType = RadioTechnology.UNKNOWN.getCode();
            sampleCount = Short.MIN_VALUE;
            ipAddress = Short.MIN_VALUE + "";
            dnsAddress = Short.MIN_VALUE + "";
            // ChannelWidth, Generation and MeteredState fields take UNKNOWN here; every other
            // status field takes ERROR.
            dataStatus = Generation.UNKNOWN.getCode();
            connectionStatus = ChannelWidth.UNKNOWN.getCode();
            accessStatus = MeteredState.UNKNOWN.getValue();
            routes = "[]";
            hops = "[]";
            throughputState = WifiStandard.ERROR.getCode();
            tracerouteInfo = "[]";
            hostName = Short.MIN_VALUE + "";
            // routeLog and uploadStats, copied from the snapshot above, are overwritten here. Only
            // state, startTime and rank keep snapshot values in this branch.
            routeLog = "[]";
            pingState = DataAllowedState.ERROR.getValue();
            pathTrace = "[]";
            uploadStats = Defaults.formatList(1, String.valueOf(TransportType.ERROR.getCode()));
            downloadState = PreferredNetworkMode.ERROR.getValue();
            tcpState = BearerStatus.ERROR.getValue();
            dnsState = SecurityType.ERROR.getCode();
            httpState = ConnectionStatus.ERROR.getValue();
        }
    }
}
