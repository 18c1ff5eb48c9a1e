/*
 * Pairs each constant with an integer code; fromValue scans values() in declaration order for the
 * first matching code.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Wi-Fi standard of the connection: ScanResult.WIFI_STANDARD_* (legacy, 11n, 11ac, 11ax, 11ad, 11be).
 */
public enum WifiStandard {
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

    WifiStandard(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static WifiStandard fromValue(int standard) {
        for (WifiStandard value : values()) {
            if (value.code == standard) {
                return value;
            }
        }
        // Codes that no constant carries, such as 2 or 3, fall back to UNKNOWN, just as 0 does.
        return UNKNOWN;
    }
}
