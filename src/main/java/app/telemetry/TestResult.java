/*
 * Holds one serving-cell identity. Every number starts at -32768 and the statuses at
 * NOT_PERFORMED. The setters and static normalizers turn out-of-range platform values into -32768,
 * so a field holds either a plausible value or that marker. The instance setters for area code and
 * cell id pass Generation.UNKNOWN and so get the widest limits. Code that knows the technology can
 * call the static normalizers directly.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.BearerStatus;
import com.tutelatechnologies.sdk.framework.ConnectionStatus;
import com.tutelatechnologies.sdk.framework.Generation;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.RadioTechnology;

import java.util.Set;

/**
 * The serving cell's identity as CellSignalReader.buildConnectionInfo builds it: mcc/mnc are the
 * cell's, networkMcc/networkMnc the network's it was built for, areaCode the LAC/TAC/NID, cellId
 * the CID/CI/NCI/BID, cpid the TD-SCDMA cell parameter id, bandwidth the LTE bandwidth,
 * connectionStatus the ConnectionStatus and bearerStatus the BearerStatus value.
 */
public class TestResult {
    public String mcc;
    public String mnc;
    public String networkMcc;
    public String networkMnc;
    public String bandsJson = "[]";
    public String additionalPlmnsJson = "[]";
    public int areaCode = -32768;
    public long cellId = -32768;
    public int pci = -32768;
    public int psc = -32768;
    public int arfcn = -32768;
    public int bsic = -32768;
    public int cpid = -32768;
    public int bandwidth = -32768;
    /**
     * The statuses are stored as the enums' int values rather than as the enums.
     */
    public int connectionStatus = ConnectionStatus.NOT_PERFORMED.getValue();
    public int bearerStatus = BearerStatus.NOT_PERFORMED.getValue();
    public Generation networkType = Generation.UNKNOWN;
    public RadioTechnology networkInfo;

    /** The cell's MCC/MNC start as the network's, until an identity replaces them. */
    public TestResult(String netMcc, String netMnc, RadioTechnology networkInfo) {
        this.networkMcc = netMcc;
        this.networkMnc = netMnc;
        this.networkInfo = networkInfo;
        this.mcc = netMcc;
        this.mnc = netMnc;
    }

    /** A null or empty value (the platform's unknown MCC) is stored as -32768. */
    public void setMcc(String mcc) {
        this.mcc = mcc == null || mcc.isEmpty() ? "-32768" : mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc == null || mnc.isEmpty() ? "-32768" : mnc;
    }

    public void setAreaCode(int areaCode) {
        // UNKNOWN gets the 24-bit limit, so 1000000 is kept while 16777216 becomes -32768.
        this.areaCode = normalizeAreaCode(areaCode, Generation.UNKNOWN);
    }

    public void setCellId(long cellIdentity) {
        // UNKNOWN takes the default branch, which is the 36-bit limit.
        this.cellId = normalizeCellId(cellIdentity, Generation.UNKNOWN);
    }

    public void setPci(int pci) {
        this.pci = NetworkUtils.sanitizeInt(pci);
    }

    public void setPsc(int psc) {
        // Scrambling codes run from 0 to 511, so 512 or -1 becomes -32768.
        this.psc = psc >= 0 && psc <= 511 ? psc : -32768;
    }

    public void setArfcn(int arfcn) {
        // Integer.MAX_VALUE is the platform's unavailable value, so it and negatives become
        // -32768. No upper band limit is checked.
        this.arfcn = arfcn >= 0 && arfcn != Integer.MAX_VALUE ? arfcn : -32768;
    }

    public void setAdditionalPlmns(Set<String> additionalPlmns) {
        this.additionalPlmnsJson = NetworkUtils.toPlmnJson(additionalPlmns);
    }

    /**
     * The cell id when it is within the technology's range (GSM/WCDMA/TD-SCDMA 28 bits, LTE 28
     * bits, NR 36 bits, CDMA base station 16 bits; UNKNOWN takes 0..NR's maximum), else -32768.
     */
    public static long normalizeCellId(long cellId, Generation generation) {
        long max;
        switch (generation) {
            case CDMA:
                max = 65535L;
                break;
            // 2G shares the 16-bit limit with CDMA: 65535 is kept and 65536 is not.
            case _2G:
                max = 65535L;
                break;
            case _3G:
            case TD_SCDMA:
            case _4G:
                max = 268435455L;
                break;
            default:
                max = 68719476735L;
        }
        // Integer.MAX_VALUE fits inside the 36-bit limit, so it is excluded explicitly.
        // 68719476735 is kept and 68719476736 is not.
        return cellId >= 0 && cellId <= max && cellId != Integer.MAX_VALUE ? cellId : -32768;
    }

    /**
     * The area code (LAC 16 bits, TAC 16 bits before NR's 24, CDMA network id 16 bits) when in
     * range, else -32768.
     */
    public static int normalizeAreaCode(int areaCode, Generation generation) {
        // Only 5G and UNKNOWN get the 24-bit limit of 16777215; every other generation stops at
        // 65535.
        int max = generation == Generation._5G || generation == Generation.UNKNOWN ? 16777215 : 65535;
        return areaCode >= 0 && areaCode <= max ? areaCode : -32768;
    }

    /** Three digits. */
    public static boolean isValidMcc(String mcc) {
        // matches needs the whole string to fit, so "310" passes while "31" and "3100" fail.
        return mcc != null && mcc.matches("[0-9]{3}");
    }

    /** Two or three digits. */
    public static boolean isValidMnc(String mnc) {
        // "01" and "260" pass, while "1" and "2600" fail.
        return mnc != null && mnc.matches("[0-9]{2,3}");
    }
}
