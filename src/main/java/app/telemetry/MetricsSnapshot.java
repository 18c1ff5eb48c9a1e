/*
 * Mutable record of network measurement values: connectivity flags, carrier, signal level, timing,
 * throughput, loss, retry and error counts, addresses, status code and tags. It is either built
 * empty or filled in one step from a settings object, and afterwards only the two connectivity
 * flags stay fixed.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.DeploymentConfig;

import java.util.List;

public class MetricsSnapshot {
    public final boolean wifiEnabled;
    public final boolean cellEnabled;
    public String carrier;
    public int signalLevel;
    public long timestampMs;
    public int networkType;
    public int pingCount;
    public String host;
    public int latencyMs;
    public int jitterMs;
    public int downloadKbps;
    public int uploadKbps;
    public int packetLoss;
    public int retries;
    public int errors;
    public String ipAddress;
    public String dnsServer;
    public int statusCode;
    public List<String> tags;

    /**
     * Empty snapshot: both flags false, strings and tags null, numbers zero.
     */
    public MetricsSnapshot() {
        this.wifiEnabled = false;
        this.cellEnabled = false;
    }

    public MetricsSnapshot(DeploymentConfig settings) {
        this.wifiEnabled = settings.wifiEnabled;
        this.cellEnabled = settings.cellEnabled;
        this.carrier = settings.carrier;
        this.signalLevel = settings.signalLevel;
        this.timestampMs = settings.timestampMs;
        this.networkType = settings.networkType;
        this.pingCount = settings.pingCount;
        this.host = settings.host;
        this.latencyMs = settings.latencyMs;
        this.jitterMs = settings.jitterMs;
        this.downloadKbps = settings.downloadKbps;
        this.uploadKbps = settings.uploadKbps;
        this.packetLoss = settings.packetLoss;
        this.retries = settings.retries;
        this.errors = settings.errors;
        this.ipAddress = settings.ipAddress;
        this.dnsServer = settings.dnsServer;
        this.statusCode = settings.statusCode;
        // Only the list reference is copied, so the snapshot and the settings object share one
        // tags list and a change made through either shows in both.
        this.tags = settings.tags;
    }
}
