/*
 * Holds one set of export measurements as public fields, with an optional payload string. The
 * no-argument constructor presets every numeric field except status to -16384, sdkName and
 * lastDate to "-16384", status to NOT_PERFORMED and payload to Defaults.unsetPayload. The
 * five-argument constructor repeats that preset, stores its arguments, then moves the remaining
 * numeric fields and lastDate to -32768. formatPayload rewrites payload only while Config's
 * payloadEnabled is on.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.Defaults;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.ResolverStatus;

public class ExportMetrics {
    public double avgValue;
    public int batchSize;
    public int count;
    public int errorCode;
    public double firstValue;
    public int index;
    public String lastDate;
    public double lastValue;
    public double maxValue;
    public double minValue;
    public String payload;
    public double ratio;
    public int retries;
    public String sdkName;
    public int sessionId;
    public long startTime;
    public int status;
    public double sumValue;
    public double totalValue;
    public boolean isEnabled = false;
    public boolean isRunning = false;

    public ExportMetrics() {
        double min = -16384;
        this.minValue = min;
        this.maxValue = min;
        this.avgValue = min;
        this.firstValue = min;
        this.lastValue = min;
        this.sumValue = min;
        int unset = -16384;
        this.count = unset;
        this.index = unset;
        this.ratio = min;
        this.startTime = unset;
        this.totalValue = min;
        this.sessionId = unset;
        this.retries = unset;
        this.batchSize = unset;
        this.errorCode = unset;
        this.sdkName = "-16384";
        this.lastDate = "-16384";
        this.status = ResolverStatus.NOT_PERFORMED.getValue();
        this.payload = Defaults.unsetPayload;
    }

    public ExportMetrics(int sessionId, int retries, int batchSize, String sdkName, int status) {
        double min = -16384;
        this.minValue = min;
        this.maxValue = min;
        this.avgValue = min;
        this.firstValue = min;
        this.lastValue = min;
        this.sumValue = min;
        int unset = -16384;
        this.count = unset;
        this.index = unset;
        this.ratio = min;
        this.startTime = unset;
        this.totalValue = min;
        this.sessionId = unset;
        this.retries = unset;
        this.batchSize = unset;
        this.errorCode = unset;
        this.sdkName = "-16384";
        this.lastDate = "-16384";
        this.status = ResolverStatus.NOT_PERFORMED.getValue();
        this.payload = Defaults.unsetPayload;
        this.sessionId = sessionId;
        this.retries = retries;
        this.batchSize = batchSize;
        this.sdkName = sdkName;
        this.status = status;
        // After this block every numeric field and lastDate not taken from the arguments holds
        // -32768, while a no-argument instance holds -16384 in the same fields.
        double min2 = -32768;
        this.minValue = min2;
        this.maxValue = min2;
        this.avgValue = min2;
        this.firstValue = min2;
        this.lastValue = min2;
        this.sumValue = min2;
        int unset2 = -32768;
        this.count = unset2;
        this.index = unset2;
        this.ratio = min2;
        this.startTime = unset2;
        this.totalValue = min2;
        this.errorCode = unset2;
        this.lastDate = "-32768";
        // With payloadEnabled off, payload keeps Defaults.unsetPayload from the preset above.
        if (Config.getInstance().payloadEnabled) {
            this.payload = Defaults.enabledPayload;
        }
    }

    /**
     * Does nothing while payloadEnabled is off; null arrays are treated as empty, and the result
     * has the form [minLatency,up,down,codes] with each list part formatted by NetworkUtils, so
     * minLatency 5 gives a payload starting "[5,".
     */
    public void formatPayload(int minLatency, long[] upLatencies, long[] downLatencies, int[] downCodes) {
        if (!Config.getInstance().payloadEnabled) {
            return;
        }
        if (upLatencies == null) {
            upLatencies = new long[0];
        }
        String upLatenciesText = NetworkUtils.formatLongArray(upLatencies);
        if (downLatencies == null) {
            downLatencies = new long[0];
        }
        String downLatenciesText = NetworkUtils.formatLongArray(downLatencies);
        if (downCodes == null) {
            downCodes = new int[0];
        }
        Object[] objArr = new Object[4];
        objArr[0] = Integer.valueOf(minLatency);
        objArr[1] = upLatenciesText;
        objArr[2] = downLatenciesText;
        objArr[3] = NetworkUtils.formatIntArray(downCodes);
        this.payload = String.format("[%d,%s,%s,%s]", objArr);
    }
}
