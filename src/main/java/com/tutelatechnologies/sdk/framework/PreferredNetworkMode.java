/*
 * Network mode setting values, with a decoder from the raw setting number.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * The "preferred_network_mode" setting (the radio's NETWORK_MODE_* values 0 to 33).
 */
public enum PreferredNetworkMode {
    NOT_PERFORMED(-16384),
    ERROR(-32768),
    UNKNOWN(-1),
    WCDMA_PREF(0),
    GSM_ONLY(1),
    WCDMA_ONLY(2),
    GSM_UMTS(3),
    CDMA(4),
    CDMA_NO_EVDO(5),
    EVDO_NO_CDMA(6),
    GLOBAL(7),
    LTE_CDMA_EVDO(8),
    LTE_GSM_WCDMA(9),
    LTE_CDMA_EVDO_GSM_WCDMA(10),
    LTE_ONLY(11),
    LTE_WCDMA(12),
    TDSCDMA_ONLY(13),
    TDSCDMA_WCDMA(14),
    LTE_TDSCDMA(15),
    TDSCDMA_GSM(16),
    LTE_TDSCDMA_GSM(17),
    TDSCDMA_GSM_WCDMA(18),
    LTE_TDSCDMA_WCDMA(19),
    LTE_TDSCDMA_GSM_WCDMA(20),
    TDSCDMA_CDMA_EVDO_GSM_WCDMA(21),
    LTE_TDSCDMA_CDMA_EVDO_GSM_WCDMA(22),
    NR_ONLY(23),
    NR_LTE(24),
    NR_LTE_CDMA_EVDO(25),
    NR_LTE_GSM_WCDMA(26),
    NR_LTE_CDMA_EVDO_GSM_WCDMA(27),
    NR_LTE_WCDMA(28),
    NR_LTE_TDSCDMA(29),
    NR_LTE_TDSCDMA_GSM(30),
    NR_LTE_TDSCDMA_WCDMA(31),
    NR_LTE_TDSCDMA_GSM_WCDMA(32),
    NR_LTE_TDSCDMA_CDMA_EVDO_GSM_WCDMA(33);

    private final int value;

    PreferredNetworkMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PreferredNetworkMode fromValue(int mode) {
        // Indexes values() directly, and because the three markers come first, mode 0 sits at
        // index 3 and mode 11 at index 14, LTE_ONLY. Adding or reordering constants breaks this.
        // Anything outside 0 to 33, including -1, gives UNKNOWN, never ERROR or NOT_PERFORMED.
        return mode >= 0 && mode <= 33 ? values()[mode + 3] : UNKNOWN;
    }
}
