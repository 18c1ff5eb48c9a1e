package com.tutelatechnologies.sdk.framework;

import android.net.ConnectivityManager;

/**
 * A transport of the active network, coded as NetworkCapabilities.TRANSPORT_*; fromValue maps a
 * legacy ConnectivityManager.TYPE_* to it.
 */
public enum TransportType {
    NOT_PERFORMED(-16384),
    ERROR(-32768),
    TYPE_MOBILE(0),
    TYPE_WIFI(1),
    TYPE_BLUETOOTH(2),
    TYPE_ETHERNET(3),
    TYPE_VPN(4),
    TYPE_WIFI_AWARE(5),
    TYPE_LOWPAN(6),
    TYPE_USB(8);

    private final int code;

    TransportType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The transport of a legacy network type; ERROR for a type with no transport here. */
    @SuppressWarnings("deprecation")
    public static TransportType fromValue(int legacyType) {
        switch (legacyType) {
            case ConnectivityManager.TYPE_MOBILE:
                return TYPE_MOBILE;
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return TYPE_BLUETOOTH;
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_ETHERNET;
            case ConnectivityManager.TYPE_VPN:
                return TYPE_VPN;
            default:
                return ERROR;
        }
    }
}
