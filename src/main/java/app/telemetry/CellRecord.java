/*
 * Holds one neighbouring cell's identity and signal readings and turns them into a report object.
 * The identity is fixed at construction. Every measurement starts at the not-collected marker and
 * changes only through its public field or a setter, and most setters pass the value through
 * SignalValues.inRange with that field's accepted bounds. toJson then writes every field, so each
 * report always has the full set of keys.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.Generation;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * One cell of the neighbour list (CellSignalReader.getCellInfoList): identity and signal. Values
 * not collected are -16384, invalid ones -32768.
 */
public class CellRecord {
    public final Generation generation;
    public final long cellId;
    public final int areaCode;
    public final String mcc;
    public final String mnc;
    public final int registered;
    /**
     * Every int measurement starts at -16384, so a field that no reader sets is reported as not
     * collected rather than as zero.
     */
    public int pci = -16384;
    public int psc = -16384;
    public int bsic = -16384;
    public int cpid = -16384;
    public int arfcn = -16384;
    public int bandwidth = -16384;
    public int signalStrength = -16384;
    public int asuLevel = -16384;
    public int level = -16384;
    public int timingAdvance = -16384;
    public int cqi = -16384;
    public int cqiTableIndex = -16384;
    public int rsrp = -16384;
    public int rsrq = -16384;
    public int rssnr = -16384;
    public int ecNo = -16384;
    public int ecio = -16384;
    public int rscp = -16384;
    public int evdoSnr = -16384;
    public int bitErrorRate = -16384;
    public int csiRsrp = -16384;
    public int csiRsrq = -16384;
    public int csiSinr = -16384;
    public int ssRsrp = -16384;
    public int ssRsrq = -16384;
    public int ssSinr = -16384;
    public int csiCqiTableIndex = -16384;
    public int connectionStatus = -16384;
    public int csgIdentity = -16384;
    public int csgIndicator = -16384;
    /**
     * The not-collected marker is kept as text here because the field is a String.
     */
    public String homeNodebName = "-16384";
    /**
     * The list fields hold JSON text, not arrays; an empty list is "[]".
     */
    public String bandsJson = "[]";
    public String additionalPlmnsJson = "[]";
    public String csiCqiReport = "[]";

    public CellRecord(Generation generation, long cellId, int areaCode, String mcc, String mnc, int registered) {
        this.generation = generation;
        this.cellId = cellId;
        this.areaCode = areaCode;
        this.mcc = mcc;
        this.mnc = mnc;
        this.registered = registered;
    }

    public void setArfcn(int value) {
        // Negative values and Integer.MAX_VALUE become -32768; e.g. 1300 stays 1300, while -1
        // becomes -32768.
        arfcn = value >= 0 && value != Integer.MAX_VALUE ? value : -32768;
    }

    public void setSignalStrength(int dbm) {
        // The accepted range is -160 to -1 dBm; SignalValues.inRange decides what an outside value
        // turns into.
        signalStrength = SignalValues.inRange(dbm, -160, -1);
    }

    public void setAsuLevel(int value) {
        asuLevel = SignalValues.inRange(value, 0, 99);
    }

    public void setLevel(int value) {
        level = SignalValues.inRange(value, 0, 4);
    }

    public void setTimingAdvance(int value) {
        // Accepted timing advance is 0 to 1282; anything else is settled by SignalValues.inRange.
        timingAdvance = SignalValues.inRange(value, 0, 1282);
    }

    public void setRscp(int value) {
        rscp = SignalValues.inRange(value, -120, -24);
    }

    public void setCsgIdentity(int value) {
        // The upper bound 134217727 is 2^27 - 1, the largest 27-bit value.
        csgIdentity = SignalValues.inRange(value, 0, 134217727);
    }

    public void setCsgIndicator(boolean value) {
        // Stored as 1 or 0 so it fits the int field; once set, the field can no longer show the
        // not-collected marker.
        csgIndicator = value ? 1 : 0;
    }

    public void setHomeNodebName(String name) {
        // Null and empty both become the invalid marker as text, unlike the initial "-16384" for
        // not collected.
        homeNodebName = name == null || name.isEmpty() ? "-32768" : name;
    }

    public void setAdditionalPlmns(Set<String> plmns) {
        // Turning the set into JSON text is left to NetworkUtils.toPlmnJson.
        additionalPlmnsJson = NetworkUtils.toPlmnJson(plmns);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The generation is written as its code, not as the enum name.
        json.put("generation", generation.getCode());
        json.put("cellId", cellId);
        json.put("areaCode", areaCode);
        json.put("mcc", mcc);
        json.put("mnc", mnc);
        json.put("registered", registered);
        json.put("pci", pci);
        json.put("psc", psc);
        json.put("bsic", bsic);
        json.put("cpid", cpid);
        json.put("arfcn", arfcn);
        json.put("bandwidth", bandwidth);
        json.put("signalStrength", signalStrength);
        json.put("asuLevel", asuLevel);
        json.put("level", level);
        json.put("timingAdvance", timingAdvance);
        json.put("cqi", cqi);
        json.put("cqiTableIndex", cqiTableIndex);
        json.put("rsrp", rsrp);
        json.put("rsrq", rsrq);
        json.put("rssnr", rssnr);
        json.put("ecNo", ecNo);
        json.put("ecio", ecio);
        json.put("rscp", rscp);
        json.put("evdoSnr", evdoSnr);
        json.put("bitErrorRate", bitErrorRate);
        json.put("csiRsrp", csiRsrp);
        json.put("csiRsrq", csiRsrq);
        json.put("csiSinr", csiSinr);
        json.put("ssRsrp", ssRsrp);
        json.put("ssRsrq", ssRsrq);
        json.put("ssSinr", ssSinr);
        json.put("csiCqiTableIndex", csiCqiTableIndex);
        // csiCqiReport, bands and additionalPlmns are put as strings that hold JSON, so a reader
        // has to parse them a second time.
        json.put("csiCqiReport", csiCqiReport);
        json.put("connectionStatus", connectionStatus);
        json.put("csgIdentity", csgIdentity);
        json.put("csgIndicator", csgIndicator);
        json.put("homeNodebName", homeNodebName);
        json.put("bands", bandsJson);
        json.put("additionalPlmns", additionalPlmnsJson);
        return json;
    }
}
