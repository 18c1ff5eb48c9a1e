/*
 * Holds one reading of signal metrics in public fields, which can be assigned directly or, for a
 * few, through range-checking setters. The static isValid methods give the bare range tests
 * without the sentinel handling.
 */
package app.telemetry;

/**
 * Signal values of the serving cell or Wi-Fi link. Every value starts as -16384 (not collected);
 * the range-checking setters store -32768 for a value out of range and let -16384 through.
 */
public class SignalValues {
    public int rssi = -16384;
    public int rsrp = -16384;
    public int rsrq = -16384;
    public int rssnr = -16384;
    public int cqi = -16384;
    public int cqiTableIndex = -16384;
    public int timingAdvance = -16384;
    public int level = -16384;
    public int asuLevel = -16384;
    public int ecio = -16384;
    public int ecNo = -16384;
    public int rscp = -16384;
    public int evdoSnr = -16384;
    public int bitErrorRate = -16384;
    public int rxLinkSpeed = -16384;
    public int txLinkSpeed = -16384;
    public int ssRsrp = -16384;
    public int ssRsrq = -16384;
    public int ssSinr = -16384;
    public int csiRsrp = -16384;
    public int csiRsrq = -16384;
    public int csiSinr = -16384;
    public int csiCqiTableIndex = -16384;
    public String csiCqiReport = "[]";
    public String rawSignalStrength = null;

    static int inRange(int value, int min, int max) {
        // The -16384 check comes first, so an uncollected value never becomes -32768. Both ends
        // are inclusive: inRange(30, -23, 23) gives -32768, and inRange(23, -23, 23) gives 23.
        return value == -16384 || value >= min && value <= max ? value : -32768;
    }

    public void setCsiRsrp(int value) {
        // Uses the RSRP range instead of inRange but keeps the same pass-through: -100 is kept,
        // while -30 becomes -32768.
        csiRsrp = isValidRsrp(value) || value == -16384 ? value : -32768;
    }

    public void setCsiSinr(int value) {
        csiSinr = inRange(value, -23, 23);
    }

    public void setEcNo(int value) {
        ecNo = inRange(value, -24, 1);
    }

    public void setRscp(int value) {
        rscp = inRange(value, -120, -24);
    }

    public void setSsRsrq(int value) {
        ssRsrq = inRange(value, -43, 20);
    }

    public void setSsSinr(int value) {
        ssSinr = inRange(value, -23, 40);
    }

    /** LTE/NR RSRP range, -140..-43 dBm. */
    public static boolean isValidRsrp(int value) {
        return value >= -140 && value <= -43;
    }

    /** LTE RSRQ range, -34..3 dB. */
    public static boolean isValidRsrq(int value) {
        return value >= -34 && value <= 3;
    }

    /** CQI 0..15. */
    public static boolean isValidCqi(int value) {
        return value >= 0 && value <= 15;
    }
}
