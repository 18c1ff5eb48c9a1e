package com.google.android.gms.location;

/**
 * Stand-in for Google Play services' location availability (play-services-location): whether
 * fixes can currently be had. Called members only.
 */
public final class LocationAvailability {
    final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
