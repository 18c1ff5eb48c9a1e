/*
 * Enum of network transports keyed by NetworkCapabilities codes, plus a mapper from legacy
 * ConnectivityManager type values.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Transport of a network; the codes are NetworkCapabilities.TRANSPORT_* values.
 */
public enum TransportType {
    NOT_PERFORMED(-16384),
    ERROR(-32768),
    UNKNOWN(-1),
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

    /**
     * getCode gives the NetworkCapabilities value while fromValue expects a legacy value, so the
     * two do not round-trip: TYPE_BLUETOOTH's code 2 maps back to TYPE_MOBILE.
     */
    public int getCode() {
        return code;
    }

    /** A legacy ConnectivityManager.TYPE_* value (mobile 0 and 2-5, Wi-Fi 1, Bluetooth 7, Ethernet 9, VPN 17). */
    public static TransportType fromValue(int legacyType) {
        // Switches on the legacy value, not on the codes above: legacy 7 and 9 map to Bluetooth
        // (code 2) and Ethernet (code 3). Values with no case, including 6 and 8, return UNKNOWN.
        switch (legacyType) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return TYPE_MOBILE;
            case 1:
                return TYPE_WIFI;
            case 7:
                return TYPE_BLUETOOTH;
            case 9:
                return TYPE_ETHERNET;
            case 17:
                return TYPE_VPN;
            default:
                return UNKNOWN;
        }
    }
}
