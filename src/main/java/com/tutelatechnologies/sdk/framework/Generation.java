/*
 * Technology families with integer codes, mapped either from stored codes or from a
 * RadioTechnology.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Technology family of a cell identity.
 */
public enum Generation {
    NOT_PERFORMED(-16384),
    UNKNOWN(0),
    _2G(2),
    _3G(3),
    _4G(4),
    _5G(5),
    CDMA(6),
    TD_SCDMA(7);

    private final int code;

    Generation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static Generation fromCode(int code) {
        for (Generation value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        // Any code without a constant, such as 1, gives UNKNOWN.
        return UNKNOWN;
    }

    public static Generation fromRadioTechnology(RadioTechnology info) {
        if (info == null) {
            return UNKNOWN;
        }
        switch (info) {
            case GPRS:
            case EDGE:
            case GSM:
            case IDEN:
                return _2G;
            case UMTS:
            case HSDPA:
            case HSUPA:
            case HSPA:
            case HSPAP:
                return _3G;
            // The CDMA-family technologies get their own CDMA value, code 6, rather than a
            // generation number.
            case CDMA:
            case XRTT:
            case EVDO0:
            case EVDOA:
            case EVDOB:
            case EHRPD:
                return CDMA;
            // TD_SCDMA likewise maps to its own value, code 7, and not to _3G.
            case TD_SCDMA:
                return TD_SCDMA;
            case LTE:
            case LTE_CA:
                return _4G;
            case NR_5G:
            case FIVEG_LTE:
            case FIVEG_UNKNOWN:
                return _5G;
            // Null input and any technology not listed give UNKNOWN, and NOT_PERFORMED never comes
            // from this mapping.
            default:
                return UNKNOWN;
        }
    }
}
