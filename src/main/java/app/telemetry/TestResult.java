package app.telemetry;

import com.tutelatechnologies.sdk.framework.BearerStatus;
import com.tutelatechnologies.sdk.framework.ConnectionStatus;
import com.tutelatechnologies.sdk.framework.Generation;
import com.tutelatechnologies.sdk.framework.NetworkInfo2;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

import java.util.Set;

/**
 * The serving cell's identity as CellSignalReader.buildConnectionInfo builds it. The field names
 * do not tell what they hold: ipAddress/ipv6Address are the cell's MCC/MNC, downloadSpeed and
 * uploadSpeed the network MCC/MNC it was built for, cellId the area code (LAC/TAC/NID),
 * dataVolume the cell id (CID/CI/NCI/BID), rssi the PCI, pci the PSC, rsrq the ARFCN, sinr the
 * BSIC, arfcn the CPID, cqi the LTE bandwidth, channelsJson the bands, bandsJson the additional
 * PLMNs, downloadStatus the ConnectionStatus and uploadStatus the BearerStatus value.
 */
public class TestResult {
    public String ipAddress;
    public String ipv6Address;
    public String downloadSpeed;
    public String uploadSpeed;
    public String channelsJson = "[]";
    public String bandsJson = "[]";
    public int cellId = -32768;
    public long dataVolume = -32768;
    public int rssi = -32768;
    public int pci = -32768;
    public int rsrq = -32768;
    public int sinr = -32768;
    public int arfcn = -32768;
    public int cqi = -32768;
    public int downloadStatus = ConnectionStatus.NOT_PERFORMED.getValue();
    public int uploadStatus = BearerStatus.NOT_PERFORMED.getValue();
    public Generation networkType = Generation.UNKNOWN;
    public NetworkInfo2 networkInfo;

    /** The cell's MCC/MNC start as the network's, until an identity replaces them. */
    public TestResult(String netMcc, String netMnc, NetworkInfo2 networkInfo) {
        this.downloadSpeed = netMcc;
        this.uploadSpeed = netMnc;
        this.networkInfo = networkInfo;
        this.ipAddress = netMcc;
        this.ipv6Address = netMnc;
    }

    /** A null or empty value (the platform's unknown MCC) is stored as -32768. */
    public void setIpAddress(String mcc) {
        this.ipAddress = mcc == null || mcc.isEmpty() ? "-32768" : mcc;
    }

    public void setIpv6Address(String mnc) {
        this.ipv6Address = mnc == null || mnc.isEmpty() ? "-32768" : mnc;
    }

    public void setCellId(int areaCode) {
        this.cellId = normalizeAreaCode(areaCode, Generation.UNKNOWN);
    }

    public void setDataVolume(long cellIdentity) {
        this.dataVolume = normalizeCellId(cellIdentity, Generation.UNKNOWN);
    }

    public void setRssi(int pci) {
        this.rssi = NetworkUtils.sanitizeInt(pci);
    }

    public void setPci(int psc) {
        this.pci = psc >= 0 && psc <= 511 ? psc : -32768;
    }

    public void setRsrq(int arfcn) {
        this.rsrq = arfcn >= 0 && arfcn != Integer.MAX_VALUE ? arfcn : -32768;
    }

    public void setBandsJson(Set<String> additionalPlmns) {
        this.bandsJson = NetworkUtils.toPlmnJson(additionalPlmns);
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
        return cellId >= 0 && cellId <= max && cellId != Integer.MAX_VALUE ? cellId : -32768;
    }

    /**
     * The area code (LAC 16 bits, TAC 16 bits before NR's 24, CDMA network id 16 bits) when in
     * range, else -32768.
     */
    public static int normalizeAreaCode(int areaCode, Generation generation) {
        int max = generation == Generation._5G || generation == Generation.UNKNOWN ? 16777215 : 65535;
        return areaCode >= 0 && areaCode <= max ? areaCode : -32768;
    }

    /** Three digits. */
    public static boolean isValidMcc(String mcc) {
        return mcc != null && mcc.matches("[0-9]{3}");
    }

    /** Two or three digits. */
    public static boolean isValidMnc(String mnc) {
        return mnc != null && mnc.matches("[0-9]{2,3}");
    }
}
