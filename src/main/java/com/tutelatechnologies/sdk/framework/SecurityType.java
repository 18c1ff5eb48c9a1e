/*
 * Enum of Wi-Fi security codes with a reverse lookup; the two negative codes record a check that
 * was not performed or that failed.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Security of the Wi-Fi connection: WifiInfo.SECURITY_TYPE_* values.
 */
public enum SecurityType {
    NOT_PERFORMED(-16384),
    ERROR(-32768),
    UNKNOWN(-1),
    OPEN(0),
    WEP(1),
    PSK(2),
    EAP(3),
    SAE(4),
    EAP_WPA3_ENTERPRISE_192_BIT(5),
    OWE(6),
    WAPI_PSK(7),
    WAPI_CERT(8),
    EAP_WPA3_ENTERPRISE(9),
    OSEN(10),
    PASSPOINT_R1_R2(11),
    PASSPOINT_R3(12),
    DPP(13);

    private final int code;

    SecurityType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear scan over the constants. A code with no constant, such as 14 or -5, maps to UNKNOWN
     * (-1), not to ERROR or NOT_PERFORMED.
     */
    public static SecurityType fromValue(int type) {
        for (SecurityType value : values()) {
            if (value.code == type) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
