package app.telemetry;

/**
 * The SDK's fused-location wrapper. Only the last rounded position that the video URL resolver
 * uploads is here so far; the location service itself comes with the network-change reports.
 */
public final class GoogleLocationService {
    public static double lastRoundedLat = -32768;
    public static double lastRoundedLng = -32768;
}
