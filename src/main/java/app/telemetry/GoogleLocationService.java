package app.telemetry;

import android.location.Location;
import android.os.SystemClock;

/**
 * The SDK's location source. Holds the last fix it received; the members here are the ones the
 * connection-details check reads.
 */
public class GoogleLocationService {
    public static Location lastLocation = null;
    public static float lastAccuracy = 0f;
    /** 1 when location services are available. */
    public static int availabilityStatus = 0;

    public static boolean hasLastLocation() {
        return lastLocation != null;
    }

    /** Age of the last fix in seconds. */
    public static int getLastLocationAgeSeconds() {
        if (lastLocation == null) {
            return Integer.MAX_VALUE;
        }
        return (int) ((SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000000000L);
    }

    public static int getAvailabilityStatus() {
        return availabilityStatus;
    }
}
