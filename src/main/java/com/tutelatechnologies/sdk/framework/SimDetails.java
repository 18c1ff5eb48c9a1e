package com.tutelatechnologies.sdk.framework;

/**
 * One SIM slot's details as the SIM inventory (SimManager) finds them.
 */
public class SimDetails {
    public int subscriptionId = -32768;
}
