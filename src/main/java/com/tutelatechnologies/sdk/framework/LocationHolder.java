package com.tutelatechnologies.sdk.framework;

/**
 * The Wi-Fi standard of the connection, coded as ScanResult.WIFI_STANDARD_* (WifiInfo.getWifiStandard).
 */
public enum LocationHolder {
    NOT_PERFORMED(-16384),
    ERROR(-32768),
    UNKNOWN(0),
    LEGACY(1),
    STANDARD_11N(4),
    STANDARD_11AC(5),
    STANDARD_11AX(6),
    STANDARD_11AD(7),
    STANDARD_11BE(8);

    private final int code;

    LocationHolder(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The standard of that code; ERROR for a code not listed. */
    public static LocationHolder fromValue(int wifiStandard) {
        for (LocationHolder value : values()) {
            if (value.code == wifiStandard) {
                return value;
            }
        }
        return ERROR;
    }
}
