package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider (play-services-location): it hands
 * each request on to android.location.LocationManager (GPS for high accuracy, else the network
 * provider) and each fix and provider change back to the callback. Called members only.
 */
public class FusedLocationProviderClient {

    final Context context;
    final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    LocationManager system() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Delivers fixes at the request's interval until removeLocationUpdates; throws SecurityException without permission. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        final String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String name) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String name) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }

            @Override
            public void onStatusChanged(String name, int status, Bundle extras) {
            }
        };
        // Only the interval and the priority reach LocationManager here, with anything but high
        // accuracy sent to the network provider; fastestInterval and maxWaitTime are ignored,
        // unlike the fused provider, which honors them.
        system().requestLocationUpdates(provider, request.interval, 0f, listener, looper);
        listeners.put(callback, listener);
        callback.onLocationAvailability(new LocationAvailability(system().isProviderEnabled(provider)));
        // The task is already complete with a null result, whereas Play services completes it
        // asynchronously.
        return new Task<>(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            system().removeUpdates(listener);
        }
        return new Task<>(null);
    }

    /** The newest fix the system holds from any provider, or null. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : system().getAllProviders()) {
            Location location = system().getLastKnownLocation(provider);
            // Keeps the newest fix by time across LocationManager's providers, unlike Play
            // services, which returns the fused provider's last location.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return new Task<>(newest);
    }
}
