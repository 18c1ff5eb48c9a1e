package app.telemetry;

import app.error.SdkException;

/**
 * Adds only a message constructor to SdkException.
 */
public class TelephonyError extends SdkException {

    public TelephonyError(String message) {
        super(message);
    }
}
