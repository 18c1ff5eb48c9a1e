package app.telemetry;

import app.error.SdkException;

/**
 * The <code>DeviceValue</code> type extends the base {@link SdkException} class.
 */
public class DeviceValue extends SdkException {

    /**
     * Adds no state of its own; the value goes straight to SdkException.
     */
    public DeviceValue(String value) {
        super(value);
    }

}
