/*
 * Wraps a failed Wi-Fi service call as an SdkException carrying only its message.
 */
package app.telemetry;

import app.error.SdkException;

/**
 * Adds only a message constructor to SdkException.
 */
public class WifiError extends SdkException {

    public WifiError(String message) {
        super(message);
    }
}
