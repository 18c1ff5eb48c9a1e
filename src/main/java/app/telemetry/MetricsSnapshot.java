package app.telemetry;

import com.tutelatechnologies.sdk.framework.w1_2;

import java.util.List;

/**
 * All fields can be reassigned after construction except the two enabled flags.
 */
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
     * This form leaves both flags false, strings and tags null, and every number zero.
     */
    public MetricsSnapshot() {
        this.wifiEnabled = false;
        this.cellEnabled = false;
    }

    /**
     * Copies each field from settings. Tags keeps the same list object, so changes made through
     * either reference show in both.
     */
    public MetricsSnapshot(w1_2 settings) {
        this.wifiEnabled = settings.h0;
        this.cellEnabled = settings.i0;
        this.carrier = settings.j0;
        this.signalLevel = settings.k0;
        this.timestampMs = settings.m0;
        this.networkType = settings.l0;
        this.pingCount = settings.n0;
        this.host = settings.o0;
        this.latencyMs = settings.q0;
        this.jitterMs = settings.r0;
        this.downloadKbps = settings.s0;
        this.uploadKbps = settings.t0;
        this.packetLoss = settings.u0;
        this.retries = settings.v0;
        this.errors = settings.w0;
        this.ipAddress = settings.x0;
        this.dnsServer = settings.y0;
        this.statusCode = settings.z0;
        this.tags = settings.p0;
    }
}
