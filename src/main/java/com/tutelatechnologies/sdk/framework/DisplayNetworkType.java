/*
 * Names for the display override network type, with NOT_PERFORMED and UNKNOWN for readings not
 * taken or not recognised.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Override network type of the last TelephonyDisplayInfo (what the status bar shows), such as
 * NR_NSA for LTE with a 5G leg.
 */
public enum DisplayNetworkType {
    NOT_PERFORMED,
    UNKNOWN,
    NONE,
    LTE_CA,
    LTE_ADVANCED_PRO,
    NR_NSA,
    NR_NSA_MMWAVE,
    NR_ADVANCED;

    /** TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_* (0 to 5). */
    public static DisplayNetworkType fromOverrideNetworkType(int type) {
        // Codes outside 0 to 5 give UNKNOWN, and NOT_PERFORMED is never returned here, so a caller
        // has to set it when no reading was made.
        switch (type) {
            case 0:
                return NONE;
            case 1:
                return LTE_CA;
            case 2:
                return LTE_ADVANCED_PRO;
            case 3:
                return NR_NSA;
            case 4:
                return NR_NSA_MMWAVE;
            case 5:
                return NR_ADVANCED;
            default:
                return UNKNOWN;
        }
    }
}
