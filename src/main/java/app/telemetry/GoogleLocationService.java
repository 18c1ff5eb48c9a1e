/*
 * Keeps the most recent device position in static fields shared across the SDK and drives
 * fused-provider updates through a per-instance client. A caller sets context and the intervals,
 * calls buildClient, then requestLocationUpdates. Each fix arrives on the main looper in callback,
 * which stores it through updateLocation before broadcasting tusdk_10, so receivers read the new
 * values. loadLastKnownLocation seeds the same fields without a broadcast. stopLocationUpdates
 * detaches the callback and drops the client, so buildClient must run again before a new request.
 */
package app.telemetry;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.LocationPriority;
import com.tutelatechnologies.sdk.framework.LogLevel;

/**
 * The SDK's location source over Play services' fused location provider. LocationManager
 * configures the shared instance (Config.locationService); each fix updates the last values held
 * here and is broadcast in-process as tusdk_10. -32768 marks a value no fix has set yet (LogExporter reads it so).
 */
public class GoogleLocationService {
    /**
     * Null until the first fix; hasLastLocation and getLastLocationAgeSeconds both key off it.
     */
    public static Location lastLocation = null;
    /** The last rounded position, which the video URL resolver also uploads. */
    public static double lastRoundedLat = -32768;
    public static double lastRoundedLng = -32768;
    /**
     * Altitude and the accuracies go back to -32768 when a later fix lacks them, whereas the
     * rounded position is set by every fix.
     */
    public static double lastAltitude = -32768;
    public static float lastAccuracy = -32768;
    public static float lastVerticalAccuracy = -32768;
    /** 0 unknown, 1 available, 2 unavailable, 3 no location permission. */
    public static int locationAvailability = 0;
    public static boolean active;
    public static boolean stopped;
    public static boolean apiConnected;

    public Context context;
    public FusedLocationProviderClient locationClient;
    public GoogleApiClient apiClient;
    public long passiveInterval;
    public long activeInterval;
    public long maxWaitTime;
    public LocationPriority priority = LocationPriority.BALANCED_POWER_ACCURACY;
    public boolean highAccuracyEnabled;
    public int modeSetting;
    /**
     * Set only when requestLocationUpdates returned without a SecurityException, and cleared by
     * stopLocationUpdates.
     */
    public boolean clientConnected;

    public final LocationCallback callback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            Location location = result.getLastLocation();
            // A result can come without a fix; then nothing is stored or broadcast.
            if (location != null) {
                updateLocation(location);
                BroadcastDispatcher.getInstance(context).sendBroadcast(new Intent("tusdk_10"));
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability availability) {
            // Only 1 or 2 are set here; 3 comes from a SecurityException elsewhere, and 0 stays
            // until any report.
            locationAvailability = availability.isLocationAvailable() ? 1 : 2;
        }
    };

    public static boolean hasLastLocation() {
        return lastLocation != null;
    }

    /** Age of the last fix in seconds; Integer.MAX_VALUE without one. */
    public static int getLastLocationAgeSeconds() {
        if (lastLocation == null) {
            return Integer.MAX_VALUE;
        }
        // Both times come from the elapsed-realtime clock, so changing the wall clock does not
        // change the age. Integer division truncates, so 2.9e9 ns gives 2 seconds.
        return (int) ((SystemClock.elapsedRealtimeNanos() - lastLocation.getElapsedRealtimeNanos()) / 1000000000L);
    }

    public static int getAvailabilityStatus() {
        return locationAvailability;
    }

    /** Keeps the fix, with latitude and longitude rounded to 5 decimals (about 1 m). */
    static synchronized void updateLocation(Location location) {
        // The method is synchronized on the class, so two updates cannot interleave their writes
        // to these fields.
        lastLocation = location;
        // For example, 45.1234567 × 1e5 = 4512345.67, which rounds to 4512346 and divides back to
        // 45.12346.
        lastRoundedLat = Math.round(location.getLatitude() * 1e5) / 1e5;
        lastRoundedLng = Math.round(location.getLongitude() * 1e5) / 1e5;
        lastAltitude = location.hasAltitude() ? location.getAltitude() : -32768;
        lastAccuracy = location.hasAccuracy() ? location.getAccuracy() : -32768;
        lastVerticalAccuracy = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : -32768;
    }

    /** Takes the newest fix the provider still holds, without broadcasting it. */
    public static void loadLastKnownLocation() {
        try {
            // Uses Config.context rather than an instance, so it needs no set-up object. The fix
            // arrives asynchronously, so the fields may still be unset when this method returns.
            LocationServices.getFusedLocationProviderClient(Config.context).getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                updateLocation(location);
                            }
                        }
                    });
        } catch (SecurityException e) {
            // Marks the missing permission as 3 for getAvailabilityStatus.
            locationAvailability = 3;
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level, "TUGoogleLocationService", "Last known location not read", e);
        }
    }

    public void buildClient() {
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /** Requests fixes at the active interval, at most every passive interval. */
    public void requestLocationUpdates() {
        // highAccuracyEnabled overrides the configured priority.
        LocationPriority requested = highAccuracyEnabled ? LocationPriority.HIGH_ACCURACY : priority;
        // The interval is the desired rate and the fastest interval caps how often fixes arrive.
        // The max wait time lets the provider batch fixes up to that delay.
        LocationRequest request = LocationRequest.create()
                .setInterval(activeInterval)
                .setFastestInterval(passiveInterval)
                .setMaxWaitTime(maxWaitTime)
                .setPriority(requested.code);
        try {
            // locationClient must come from buildClient first. Fixes are delivered on the main
            // looper.
            locationClient.requestLocationUpdates(request, callback, Looper.getMainLooper());
            clientConnected = true;
        } catch (SecurityException e) {
            locationAvailability = 3;
            Logging.logToSink(LogLevel.WARNING.level, "TUGoogleLocationService", "No location permission", e);
        }
    }

    public void stopLocationUpdates() {
        if (locationClient != null) {
            // Removal needs the same callback object that was registered, which the final field
            // guarantees.
            locationClient.removeLocationUpdates(callback);
        }
        locationClient = null;
        clientConnected = false;
    }
}
