package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API client (play-services-base), which Play services
 * versions before the fused client's own requests (11717000) connect first. Called members only.
 */
public abstract class GoogleApiClient {
    public abstract void connect();
}
