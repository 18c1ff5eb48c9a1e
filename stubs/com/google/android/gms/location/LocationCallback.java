package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location callback (play-services-location). Called members
 * only.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
