/*
 * Holds the state of one sync attempt in public fields; the constructor presets timestamp,
 * attempts, maxAttempts and state to -16384, message and details to "[]", tag and label to
 * "-16384", and stage and result to NOT_PERFORMED.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.ConnectionStatus;
import com.tutelatechnologies.sdk.framework.Generation;

public class SyncStatus {
    public int attempts;
    public String details;
    public String label;
    public String message;
    public int maxAttempts;
    public Generation result;
    public ConnectionStatus stage;
    public int state;
    public String tag;
    public long timestamp;

    public SyncStatus() {
        int unset = -16384;
        this.timestamp = unset;
        this.attempts = unset;
        this.maxAttempts = unset;
        this.state = unset;
        this.message = "[]";
        this.details = "[]";
        this.stage = ConnectionStatus.NOT_PERFORMED;
        this.result = Generation.NOT_PERFORMED;
        this.tag = "-16384";
        this.label = "-16384";
    }
}
