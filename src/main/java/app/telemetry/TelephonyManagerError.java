/*
 * Adds nothing to SdkException but its type, which lets a catch clause single out telephony
 * errors.
 */
package app.telemetry;

import app.error.SdkException;

/**
 * The <code>TelephonyManagerError</code> type extends the base {@link SdkException} class.
 */
public class TelephonyManagerError extends SdkException {

    /**
     * Adds no state of its own; the value goes straight to SdkException.
     */
    public TelephonyManagerError(String value) {
        super(value);
    }

}
