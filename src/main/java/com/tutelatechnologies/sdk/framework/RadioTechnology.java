/*
 * Enum of radio access technologies, each keyed by an integer code. fromCode finds a constant by
 * its code. fromNetworkType filters platform values first, so a platform value can never produce
 * the SDK's own 5G codes above 20.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Radio technology of a connection. The codes are TelephonyManager's NETWORK_TYPE_* values, so a
 * TelephonyManager type and a stored code convert the same way. FIVEG_LTE (LTE anchor with NR) and
 * FIVEG_UNKNOWN (NR on an unknown anchor) have no TelephonyManager value and take codes above it.
 */
public enum RadioTechnology {
    UNKNOWN(0),
    GPRS(1),
    EDGE(2),
    UMTS(3),
    CDMA(4),
    EVDO0(5),
    EVDOA(6),
    XRTT(7),
    HSDPA(8),
    HSUPA(9),
    HSPA(10),
    IDEN(11),
    EVDOB(12),
    LTE(13),
    EHRPD(14),
    HSPAP(15),
    GSM(16),
    TD_SCDMA(17),
    IWLAN(18),
    LTE_CA(19),
    NR_5G(20),
    FIVEG_LTE(101),
    FIVEG_UNKNOWN(102);

    private final int code;

    RadioTechnology(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static RadioTechnology fromCode(int code) {
        for (RadioTechnology value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        // An unmatched code gives UNKNOWN rather than null, so callers never need a null check.
        return UNKNOWN;
    }

    /** TelephonyManager.getNetworkType() / TelephonyDisplayInfo.getNetworkType() value. */
    public static RadioTechnology fromNetworkType(int tmType) {
        // A platform value above 20 (NR_5G) becomes UNKNOWN, so 101 from TelephonyManager never
        // maps to FIVEG_LTE. Values 0 to 20 go through fromCode; for example, 13 gives LTE.
        return tmType > NR_5G.code ? UNKNOWN : fromCode(tmType);
    }
}
