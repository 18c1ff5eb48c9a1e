package app.telemetry;

/**
 * What a part of the SDK hands to the callbacks it registers, so they can reach that part.
 */
public interface Listener {
}
