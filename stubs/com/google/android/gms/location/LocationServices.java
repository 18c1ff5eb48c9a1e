package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' location entry point (play-services-location); the location
 * it serves comes from android.location.LocationManager. Called members only.
 */
public final class LocationServices {

    /** The location API, which the SDK probes for before it starts. */
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    private LocationServices() {
    }

    /** The fused location client of this app. */
    public static FusedLocationProviderClient getFusedLocationProviderClient(android.content.Context context) {
        return new FusedLocationProviderClient(context);
    }
}
