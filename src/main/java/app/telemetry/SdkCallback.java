package app.telemetry;

/**
 * Declares no methods; implementing it adds no behaviour.
 */
public interface SdkCallback {
}
