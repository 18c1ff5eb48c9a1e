/*
 * Connection categories with integer codes 0 to 9 in declaration order.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Category of the device's current connection.
 */
public enum NetworkType {
    UNKNOWN(0),
    NONE(1),
    ETHERNET(2),
    WIFI(3),
    WIFI_ROAMING(4),
    MOBILE(5),
    MOBILE_ROAMING(6),
    CALL_SERVICE_ONLY(7),
    CALL_SERVICE_ONLY_ROAMING(8),
    NO_SERVICE(9);

    private final int code;

    NetworkType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static NetworkType fromCode(int code) {
        for (NetworkType value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        // Codes outside 0 to 9 map to UNKNOWN, the same as code 0, so the two can't be told apart
        // after decoding.
        return UNKNOWN;
    }
}
