package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' availability (play-services-base): the version of the Play
 * services this client is built against. Called members only.
 */
public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
}
