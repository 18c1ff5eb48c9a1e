/*
 * Reads cellular, Wi-Fi and connectivity state from the Android telephony and connectivity
 * services and turns it into flat measurement values, falling back to the invalid or not-collected
 * marker when a value cannot be read. Identity work starts in buildConnectionInfo. It picks the
 * serving cell from the registration info or the cell list and fills a TestResult through the
 * per-technology identity fillers. Signal work starts in getSignalStrengthInfo and runs through
 * the single- or dual-SIM entry points into populateCellSignal, which matches that same cell id
 * and area code against the cell list and hands a shared SignalValues to the per-technology signal
 * fillers. getCellInfoList builds up to ten neighbour CellRecords with similar range checks, and
 * the remaining static helpers each answer one question about SIM, operator, data, roaming,
 * tethering, metering, DNS or Wi-Fi state.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ClosedSubscriberGroupInfo;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;

import androidx.constraintlayout.core.NetworkStateSnapshot;

import com.tutelatechnologies.sdk.framework.BearerStatus;
import com.tutelatechnologies.sdk.framework.ConnectionStatus;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DataAllowedState;
import com.tutelatechnologies.sdk.framework.DataDisabledReason;
import com.tutelatechnologies.sdk.framework.DataRoamingState;
import com.tutelatechnologies.sdk.framework.DefaultMarker;
import com.tutelatechnologies.sdk.framework.Defaults;
import com.tutelatechnologies.sdk.framework.ForegroundState;
import com.tutelatechnologies.sdk.framework.Generation;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.MeteredState;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.PreferredNetworkMode;
import com.tutelatechnologies.sdk.framework.SimDetails;

import diagnostics.ErrorLog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// -32768 marks an invalid value, -16384 a value that was not collected.
public class CellSignalReader {

    /**
     * Fills the LTE fields of sv from two sources that may each be null: the phone-wide
     * signalStrength and the per-cell lte strength. Below API 29 the phone-wide readings are taken
     * by name through reflection, and any reading that fails its range check is replaced from lte.
     * From API 29 the first LTE entry of signalStrength is preferred and lte is the fallback for
     * the whole set. Values that cannot be read become the invalid marker, and the timing advance
     * only ever comes from lte.
     */
    public static void populateLteSignal(SignalValues sv, SignalStrength signalStrength, CellSignalStrengthLte lte) {
        DefaultMarker marker = Defaults.marker;
        int sdk = Build.VERSION.SDK_INT;
        CellSignalStrengthLte lteStrength = null;
        int rssnr;
        int rssi;
        int rsrq;
        int cqi;
        int level;
        int asu;
        String rawStr;
        int rsrp;
        int cqiTableIndex;
        // Before API 29 SignalStrength has no per-technology list, so its hidden LTE getters are
        // reached by name through getSignalValueByMethod.
        if (sdk < 29) {
            if (signalStrength != null) {
                rssnr = getSignalValueByMethod(signalStrength, null, "getLteRssnr");
                // The value read through getLteRsrp is held in rssi and is later copied into rsrp
                // as well, so on this path sv.rssi and sv.rsrp end up equal.
                rssi = getSignalValueByMethod(signalStrength, null, "getLteRsrp");
                rsrq = getSignalValueByMethod(signalStrength, null, "getLteRsrq");
                cqi = getSignalValueByMethod(signalStrength, null, "getLteCqi");
                // The phone-wide level and ASU are read only when no per-cell strength was passed;
                // with lte present they are set invalid here and then overwritten from lte below.
                if (lte == null) {
                    level = getSignalValueByMethod(signalStrength, null, "getLevel");
                    asu = getSignalValueByMethod(signalStrength, null, "getLteAsuLevel");
                } else {
                    level = -32768;
                    asu = -32768;
                }
                // The raw text describes the whole phone-wide reading, all technologies included.
                rawStr = signalStrength.toString();
            } else {
                rawStr = "-32768";
                rssnr = -32768;
                rssi = -32768;
                rsrq = -32768;
                cqi = -32768;
                level = -32768;
                asu = -32768;
            }
            // Each phone-wide value that fails its SignalValues range check is replaced by the
            // per-cell reading. For example, if getLteRsrq gave the invalid marker, rsrq is read
            // again from lte: directly on API 26 and later, by reflection on older releases.
            if (lte != null) {
                if (!SignalValues.isValidRsrp(rssi)) {
                    rssi = lte.getDbm();
                }
                if (!SignalValues.isValidRsrq(rsrq)) {
                    // getRsrq and getCqi on the per-cell strength are called directly only above
                    // API 25; on API 25 and below RSRQ goes through reflection and CQI is left
                    // invalid.
                    rsrq = sdk > 25 ? lte.getRsrq() : getSignalValueByMethod(null, lte, "getRsrq");
                }
                if (!SignalValues.isValidCqi(cqi)) {
                    cqi = sdk > 25 ? lte.getCqi() : -32768;
                }
                // The per-cell text becomes the raw value only when there was no phone-wide
                // reading to describe.
                if (signalStrength == null) {
                    rawStr = lte.toString();
                }
                // On this path ASU and level from lte always replace the phone-wide values.
                asu = lte.getAsuLevel();
                level = lte.getLevel();
            }
            rsrp = rssi;
            // There is no CQI table index before API 29, so it stays invalid.
            cqiTableIndex = -32768;
        } else {
            List<CellSignalStrengthLte> lteStrengths;
            // Only the first LTE entry of the per-technology list is used. An empty or missing
            // list leaves RSSNR invalid and hands the other fields to lte.
            if (signalStrength != null
                    && (lteStrengths = signalStrength.getCellSignalStrengths(CellSignalStrengthLte.class)) != null
                    && !lteStrengths.isEmpty()) {
                lteStrength = lteStrengths.get(0);
                rssnr = lteStrength.getRssnr();
            } else {
                rssnr = -32768;
            }
            // RSSNR is only taken from the phone-wide entry, so when lte stands in, its own RSSNR
            // is not read and the value stays invalid.
            if (lteStrength == null && lte != null) {
                lteStrength = lte;
            }
            if (lteStrength != null) {
                rssi = lteStrength.getRssi();
                rsrp = lteStrength.getRsrp();
                rsrq = lteStrength.getRsrq();
                cqi = lteStrength.getCqi();
                asu = lteStrength.getAsuLevel();
                level = lteStrength.getLevel();
                rawStr = lteStrength.toString();
                // getCqiTableIndex exists from API 31; older releases report the invalid marker.
                cqiTableIndex = sdk > 30 ? lteStrength.getCqiTableIndex() : -32768;
            } else {
                rawStr = "-32768";
                cqiTableIndex = -32768;
                rssi = -32768;
                rsrq = -32768;
                cqi = -32768;
                level = -32768;
                asu = -32768;
                rsrp = -32768;
            }
        }
        // Timing advance is read only from the per-cell strength, even on API 29 and later where
        // the other fields may come from signalStrength.
        int timingAdvance = lte != null ? lte.getTimingAdvance() : -32768;
        sv.rssi = rssi;
        sv.rsrp = rsrp;
        sv.rsrq = rsrq;
        sv.rssnr = rssnr;
        sv.cqi = cqi;
        sv.timingAdvance = timingAdvance;
        sv.level = level;
        sv.asuLevel = asu;
        sv.rawSignalStrength = rawStr;
        // Only the table index is passed through NetworkUtils.normalizeCqiIndex; the other fields
        // are stored exactly as read.
        sv.cqiTableIndex = NetworkUtils.normalizeCqiIndex(cqiTableIndex);
    }

    /**
     * Adds the NR leg's SS values to sv when an LTE anchor is serving. The NR strength comes from
     * the NR cell chosen by findNrCellInfo, or failing that from the first NR entry in
     * signalStrength's per-technology list. populateNrSignal runs with fullSignal false, so only
     * ssRsrp, ssRsrq and ssSinr change, and the LTE RSSI, level and ASU already in sv stay as they
     * were. Any exception is logged, and sv keeps whatever was written before it.
     */
    public static void populateNrNsaSignal(SignalValues sv, SignalStrength signalStrength, String rawStr, List<CellInfo> cellInfos) {
        try {
            CellInfoNr nrInfo = findNrCellInfo(cellInfos);
            CellSignalStrengthNr nrStrength;
            if (nrInfo != null) {
                nrStrength = (CellSignalStrengthNr) nrInfo.getCellSignalStrength();
            } else {
                nrStrength = null;
            }
            // The per-technology list is searched only when it has at least two entries, so a
            // one-entry list is never used here.
            if (nrStrength == null && signalStrength != null && signalStrength.getCellSignalStrengths().size() > 1) {
                for (CellSignalStrength strength : signalStrength.getCellSignalStrengths()) {
                    if (strength instanceof CellSignalStrengthNr) {
                        nrStrength = (CellSignalStrengthNr) strength;
                        break;
                    }
                }
            }
            if (nrStrength != null) {
                // includeRaw is true only when the caller had no raw text. With fullSignal false,
                // populateNrSignal does not write the raw string at all, so the flag has no effect
                // on this call.
                populateNrSignal(sv, nrStrength, rawStr == null, false);
            }
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Error while populating NR NSA signal strength vales: "),
                    LogLevel.ERROR.level, "TUConnectionInformation", e);
        }
    }

    /**
     * Fills sv for the serving cell given by cellId and networkId (the area code). It reads the
     * registered entries of cellsInfoList first, and uses ss only when the list yields no
     * registered cell at all. The generation from radioTechnology limits which cell types may match,
     * and UNKNOWN lets every type match.
     */
    public static void populateCellSignal(SignalValues sv, RadioTechnology radioTechnology, List<CellInfo> cellsInfoList,
            RegistrationState registration, long cellId, int networkId, SignalStrength ss) {
        // The generation is derived once and gates every cell type below. 5G also admits LTE
        // cells, so an LTE anchor can match for an NR connection.
        Generation generation = Generation.fromRadioTechnology(radioTechnology);
        // Signal strength readings older than a minute are ignored.
        if (ss != null && Build.VERSION.SDK_INT > 29
                && ss.getTimestampMillis() < SystemClock.elapsedRealtime() - 60000L) {
            // Example: with elapsedRealtime at 500000 ms and a reading timestamp of 430000 ms, the
            // reading is 70 s old and below the 440000 ms cut-off, so ss is dropped and only the
            // cell list can supply values.
            ss = null;
        }
        String rawStr;
        if (ss != null) {
            // A non-null rawStr makes every per-cell filler below skip its own raw text, because
            // each one is called with includeRaw set to rawStr == null.
            rawStr = ss.toString();
        } else {
            rawStr = null;
        }
        // matched records that a cell filled sv. registeredSeen is set only when a registered cell
        // of a handled type reaches the end of the loop body; a break or continue skips that step,
        // so a matched cell never sets it, while a registered cell that failed its id or
        // generation check does.
        boolean matched = false;
        boolean registeredSeen = false;
        if (cellsInfoList != null && cellsInfoList.size() > 0) {
            for (CellInfo cellInfo : cellsInfoList) {
                // Neighbour cells are ignored; only a cell the modem reports as registered can be
                // the serving cell.
                if (!cellInfo.isRegistered()) {
                    continue;
                }
                if (cellInfo instanceof CellInfoLte) {
                    if (generation == Generation._4G || generation == Generation._5G || generation == Generation.UNKNOWN) {
                        CellInfoLte lte = (CellInfoLte) cellInfo;
                        // LTE matches exactly, with the CI against cellId and the TAC against
                        // networkId; there is no zero wildcard here.
                        if (lte.getCellIdentity().getCi() == cellId && lte.getCellIdentity().getTac() == networkId) {
                            // ss, possibly cleared by the age check, supplies the phone-wide
                            // values, and the cell's own strength is the fallback inside
                            // populateLteSignal.
                            populateLteSignal(sv, ss, lte.getCellSignalStrength());
                            if (Build.VERSION.SDK_INT > 28) {
                                if (registration != null && registration.isNrConnected()) {
                                    // From API 29 the NR leg of an NSA connection is merged into
                                    // the LTE values, but only while an NR leg is connected.
                                    populateNrNsaSignal(sv, ss, rawStr, cellsInfoList);
                                }
                                // From API 29 the phone-wide text, when present, replaces whatever
                                // raw text populateLteSignal wrote.
                                if (rawStr != null) {
                                    sv.rawSignalStrength = rawStr;
                                }
                            }
                            matched = true;
                            // With a 5G generation the scan continues past the LTE anchor, so a
                            // later registered NR cell with the same TAC and a matching or zero
                            // NCI can overwrite the fields. Example: LTE ci=7 then NR nci=7, both
                            // registered with the same TAC, generation 5G and cellId 7: the LTE
                            // values are written first, then populateNrSignal with fullSignal true
                            // replaces RSSI, level and ASU.
                            if (generation == Generation._5G) {
                                continue;
                            }
                            break;
                        }
                    }
                } else {
                    int sdk = Build.VERSION.SDK_INT;
                    if (cellInfo instanceof CellInfoWcdma) {
                        if (generation == Generation._3G || generation == Generation.UNKNOWN) {
                            CellInfoWcdma wcdma = (CellInfoWcdma) cellInfo;
                            // WCDMA, GSM and TD-SCDMA match the LAC against networkId and accept a
                            // CID of 0 as a wildcard, so a registered cell reporting CID 0 in the
                            // right LAC is taken as serving.
                            if (wcdma.getCellIdentity().getLac() == networkId && (wcdma.getCellIdentity().getCid() == 0
                                    || wcdma.getCellIdentity().getCid() == cellId)) {
                                populateWcdmaSignal(sv, wcdma.getCellSignalStrength(), rawStr == null);
                                matched = true;
                                break;
                            }
                        }
                    } else if (cellInfo instanceof CellInfoGsm) {
                        if (generation == Generation._2G || generation == Generation.UNKNOWN) {
                            CellInfoGsm gsm = (CellInfoGsm) cellInfo;
                            if (gsm.getCellIdentity().getLac() == networkId
                                    && (gsm.getCellIdentity().getCid() == 0 || gsm.getCellIdentity().getCid() == cellId)) {
                                populateGsmSignal(sv, gsm.getCellSignalStrength(), rawStr == null);
                                matched = true;
                                break;
                            }
                        }
                    } else if (cellInfo instanceof CellInfoCdma) {
                        if (generation == Generation.CDMA || generation == Generation.UNKNOWN) {
                            CellInfoCdma cdma = (CellInfoCdma) cellInfo;
                            // CDMA compares the base station id with cellId and the CDMA network
                            // id with networkId, the same pair populateCdmaIdentity writes, with
                            // no zero wildcard.
                            if (cdma.getCellIdentity().getBasestationId() == cellId
                                    && cdma.getCellIdentity().getNetworkId() == networkId) {
                                populateCdmaSignal(sv, cdma.getCellSignalStrength(), radioTechnology, rawStr == null);
                                matched = true;
                                break;
                            }
                        }
                    } else if (sdk > 28 && cellInfo instanceof CellInfoTdscdma) {
                        if (generation == Generation.TD_SCDMA || generation == Generation.UNKNOWN) {
                            CellInfoTdscdma tdscdma = (CellInfoTdscdma) cellInfo;
                            if (tdscdma.getCellIdentity().getLac() == networkId && (tdscdma.getCellIdentity().getCid() == 0
                                    || tdscdma.getCellIdentity().getCid() == cellId)) {
                                populateTdscdmaSignal(sv, tdscdma.getCellSignalStrength(), rawStr == null);
                                matched = true;
                                break;
                            }
                        }
                    } else {
                        // Cell types not handled above, and NR before API 29, are skipped without
                        // being counted as seen.
                        if (sdk <= 28 || !(cellInfo instanceof CellInfoNr)) {
                            continue;
                        }
                        if (generation == Generation._5G || generation == Generation.UNKNOWN) {
                            CellInfoNr nr = (CellInfoNr) cellInfo;
                            // NR matches the TAC against networkId and, like the 3G and 2G
                            // branches, accepts an NCI of 0 as a wildcard.
                            if (((CellIdentityNr) nr.getCellIdentity()).getTac() == networkId
                                    && (((CellIdentityNr) nr.getCellIdentity()).getNci() == 0L
                                    || ((CellIdentityNr) nr.getCellIdentity()).getNci() == cellId)) {
                                // fullSignal true writes RSSI, level, ASU and the CSI values as
                                // well as the SS values.
                                populateNrSignal(sv, (CellSignalStrengthNr) nr.getCellSignalStrength(), rawStr == null, true);
                                matched = true;
                                break;
                            }
                        }
                    }
                }
                // Reached only by a registered cell that went through its type branch without
                // matching and without a continue.
                registeredSeen = true;
            }
        }
        // The phone-wide reading is used on its own only when no cell matched and no registered
        // cell fell through unmatched. An unmatched registered cell suppresses this fallback, and
        // a missing or stale ss leaves nothing to fall back on.
        if (!matched && !registeredSeen && ss != null) {
            if (Build.VERSION.SDK_INT > 28) {
                // This is the same generation as above, recomputed from radioTechnology.
                Generation signalGeneration = Generation.fromRadioTechnology(radioTechnology);
                List<CellSignalStrength> strengths = ss.getCellSignalStrengths();
                if (strengths != null && !strengths.isEmpty()) {
                    // From API 29 the per-technology list is used, in most cases through its first
                    // entry and only when that entry is of the generation's own class.
                    switch (signalGeneration) {
                        case _4G:
                        case _5G: {
                            sv.rawSignalStrength = ss.toString();
                            // An NR_5G technology only takes an NR first entry, and no LTE entry
                            // is looked for.
                            if (radioTechnology == RadioTechnology.NR_5G) {
                                if (strengths.get(0) instanceof CellSignalStrengthNr) {
                                    populateNrSignal(sv, (CellSignalStrengthNr) strengths.get(0), true, true);
                                }
                                break;
                            }
                            boolean foundLte = false;
                            // Any LTE entry triggers populateLteSignal with no per-cell strength,
                            // which then takes the first LTE entry of ss on its own.
                            for (CellSignalStrength strength : strengths) {
                                if (strength instanceof CellSignalStrengthLte) {
                                    populateLteSignal(sv, ss, null);
                                    foundLte = true;
                                    break;
                                }
                            }
                            // FIVEG_UNKNOWN with no LTE entry at all falls back to an NR first
                            // entry.
                            if (!foundLte && radioTechnology == RadioTechnology.FIVEG_UNKNOWN) {
                                if (strengths.get(0) instanceof CellSignalStrengthNr) {
                                    populateNrSignal(sv, (CellSignalStrengthNr) strengths.get(0), true, true);
                                }
                                break;
                            }
                            // With an LTE reading and a connected NR leg, the NR SS values are
                            // merged in. The null raw string and null cell list make
                            // populateNrNsaSignal search ss itself.
                            if (registration != null && registration.isNrConnected()) {
                                populateNrNsaSignal(sv, ss, null, null);
                            }
                            break;
                        }
                        case _3G:
                            // For the remaining generations only a first entry of the matching
                            // class is used. Any other class leaves sv untouched apart from the
                            // raw text set above.
                            if (strengths.get(0) instanceof CellSignalStrengthWcdma) {
                                populateWcdmaSignal(sv, (CellSignalStrengthWcdma) strengths.get(0), true);
                            }
                            break;
                        case _2G:
                            if (strengths.get(0) instanceof CellSignalStrengthGsm) {
                                populateGsmSignal(sv, (CellSignalStrengthGsm) strengths.get(0), true);
                            }
                            break;
                        case CDMA:
                            if (strengths.get(0) instanceof CellSignalStrengthCdma) {
                                populateCdmaSignal(sv, (CellSignalStrengthCdma) strengths.get(0), radioTechnology, true);
                            }
                            break;
                        case TD_SCDMA:
                            if (strengths.get(0) instanceof CellSignalStrengthTdscdma) {
                                populateTdscdmaSignal(sv, (CellSignalStrengthTdscdma) strengths.get(0), true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Before API 29 there are no per-technology lists. Values come from the legacy
                // getters chosen by radioTechnology: CDMA, the three EVDO codes, and otherwise
                // GSM-style getters through reflection.
                sv.rawSignalStrength = ss.toString();
                if (radioTechnology == RadioTechnology.CDMA) {
                    sv.rssi = ss.getCdmaDbm();
                    sv.ecio = ss.getCdmaEcio();
                } else if (radioTechnology != RadioTechnology.EVDO0 && radioTechnology != RadioTechnology.EVDOA
                        && radioTechnology != RadioTechnology.EVDOB) {
                    // ss.isGsm() separates GSM-style readings from the rest; a non-GSM reading
                    // whose technology is not CDMA or EVDO yields no RSSI.
                    if (ss.isGsm()) {
                        sv.rssi = getSignalValueByMethod(ss, null, "getDbm");
                        // The bit error rate is only kept when the technology maps to 2G.
                        if (Generation.fromRadioTechnology(radioTechnology) == Generation._2G) {
                            sv.bitErrorRate = getGsmBitErrorRate(ss, null);
                        }
                    } else {
                        DefaultMarker marker = Defaults.marker;
                        sv.rssi = -32768;
                    }
                } else {
                    sv.rssi = ss.getEvdoDbm();
                    sv.ecio = ss.getEvdoEcio();
                    sv.evdoSnr = ss.getEvdoSnr();
                }
                // ASU and level come through reflection, so they read as the invalid marker
                // wherever those getters are missing or fail.
                sv.asuLevel = getSignalValueByMethod(ss, null, "getAsuLevel");
                sv.level = getSignalValueByMethod(ss, null, "getLevel");
                int ecio = sv.ecio;
                // Integer.MAX_VALUE and -2147483647 are both treated as an unavailable Ec/Io.
                if (ecio == Integer.MAX_VALUE || ecio == -2147483647) {
                    DefaultMarker marker = Defaults.marker;
                    sv.ecio = -32768;
                }
                int evdoSnr = sv.evdoSnr;
                DefaultMarker marker = Defaults.marker;
                // An EVDO SNR outside 0..8 becomes invalid, while the not-collected marker passes
                // through. Example: 9 becomes invalid, 5 is kept.
                if (evdoSnr != -16384 && (evdoSnr < 0 || evdoSnr > 8)) {
                    sv.evdoSnr = -32768;
                }
            }
        }
        // Fills the raw text from ss when no registered cell fell through. This covers a matched
        // cell whose filler skipped its own raw text because rawStr existed. When registeredSeen
        // is true, the raw text is whatever a filler wrote, or stays unset.
        if (!registeredSeen && sv.rawSignalStrength == null) {
            sv.rawSignalStrength = rawStr;
        }
    }

    /**
     * CDMA identity: mcc gets the not-collected marker, mnc the system ID, areaCode the network
     * ID and cellId the base station ID.
     */
    public static void populateCdmaIdentity(TestResult tr, CellIdentityCdma cic) {
        DefaultMarker marker = Defaults.marker;
        tr.setMcc("-16384");
        tr.setMnc(String.valueOf(cic.getSystemId()));
        tr.setAreaCode(cic.getNetworkId());
        tr.setCellId(cic.getBasestationId());
        // CDMA has no PCI, so it gets the not-collected marker.
        tr.setPci(-16384);
        tr.networkType = Generation.CDMA;
    }

    /**
     * Copies a GSM cell identity into tr and marks it 2G. From API 28 MCC and MNC are read as
     * strings; before that they are numbers turned into text, so a leading zero in the MNC is lost
     * on older releases.
     */
    public static void populateGsmIdentity(TestResult tr, CellIdentityGsm cig) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk > 27) {
            tr.setMcc(cig.getMccString());
            tr.setMnc(cig.getMncString());
        } else {
            tr.setMcc(String.valueOf(cig.getMcc()));
            tr.setMnc(String.valueOf(cig.getMnc()));
        }
        // areaCode takes the LAC and cellId the CID. buildConnectionInfo matches cells on these
        // same two slots.
        tr.setAreaCode(cig.getLac());
        tr.setCellId(cig.getCid());
        DefaultMarker marker = Defaults.marker;
        tr.setPci(-16384);
        if (sdk > 23) {
            // ARFCN and BSIC are available from API 24.
            tr.setArfcn(cig.getArfcn());
            int bsic = cig.getBsic();
            // The BSIC is kept only within 0..63.
            tr.bsic = bsic >= 0 && bsic <= 63 ? bsic : -32768;
        }
        if (sdk > 29) {
            // Additional PLMNs are available from API 30.
            tr.setAdditionalPlmns(cig.getAdditionalPlmns());
        }
        tr.networkType = Generation._2G;
    }

    /**
     * LTE identity: areaCode gets the TAC, cellId the CI, pci the PCI, arfcn the EARFCN (API
     * 24+) and bandwidth (API 28+).
     */
    public static void populateLteIdentity(TestResult tr, CellIdentityLte cil) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk > 27) {
            tr.setMcc(cil.getMccString());
            tr.setMnc(cil.getMncString());
        } else {
            tr.setMcc(String.valueOf(cil.getMcc()));
            tr.setMnc(String.valueOf(cil.getMnc()));
        }
        tr.setAreaCode(cil.getTac());
        tr.setCellId(cil.getCi());
        tr.setPci(cil.getPci());
        if (sdk > 27) {
            // Bandwidth goes through NetworkUtils.sanitizeInt before it is stored.
            tr.bandwidth = NetworkUtils.sanitizeInt(cil.getBandwidth());
        }
        if (sdk > 23) {
            tr.setArfcn(cil.getEarfcn());
        }
        if (sdk > 29) {
            // Bands and additional PLMNs need API 30.
            tr.bandsJson = NetworkUtils.formatBands(cil.getBands());
            tr.setAdditionalPlmns(cil.getAdditionalPlmns());
        }
        tr.networkType = Generation._4G;
    }

    /**
     * Writes the NR identity and stores a BearerStatus value in bearerStatus. The status is read
     * from li.telephonyObject, first through a getter found by name and then by parsing the
     * object's toString text. It is ERROR when li or the object is null, or when both attempts
     * fail.
     */
    @SuppressLint({"NewApi"})
    public static void populateNrIdentity(TestResult tr, CellIdentityNr cin, RegistrationState li) {
        tr.setMcc(cin.getMccString());
        tr.setMnc(cin.getMncString());
        tr.setAreaCode(cin.getTac());
        tr.setCellId(cin.getNci());
        tr.setPci(cin.getPci());
        tr.setArfcn(cin.getNrarfcn());
        tr.networkType = Generation._5G;
        // Bands and additional PLMNs need API 30.
        if (Build.VERSION.SDK_INT > 29) {
            tr.bandsJson = NetworkUtils.formatBands(cin.getBands());
            tr.setAdditionalPlmns(cin.getAdditionalPlmns());
        }
        int nrState;
        // The labelled block lets either lookup leave early with a status; every failing path ends
        // at ERROR.
        bearerLookup:
        {
            if (li != null) {
                Method[] methods;
                // bearerStatusMethods is a shared array of reflected methods. When it is null, the
                // text parse is skipped as well and the status is ERROR.
                if (li.telephonyObject != null && (methods = RegistrationState.bearerStatusMethods) != null) {
                    // First try the hidden getter, then fall back to parsing the object's text.
                    try {
                        for (Method method : methods) {
                            // The match is a case-insensitive substring test, so any method whose
                            // name contains getNrBearerStatus counts, and only the first such
                            // method is tried.
                            if (method.getName().toLowerCase().contains("getnrbearerstatus")) {
                                method.setAccessible(true);
                                // The result is cast to Integer, so a getter returning another
                                // type throws; the exception is caught below and the text parse
                                // follows.
                                Integer returnedVal = (Integer) method.invoke(li.telephonyObject);
                                if (returnedVal != null) {
                                    int value = returnedVal;
                                    // Raw codes 0, 1 and 2 map to NONE, FREQUENCY_RANGE_1 and
                                    // FREQUENCY_RANGE_2, and any other number maps to UNKNOWN.
                                    switch (value) {
                                        case 0:
                                            nrState = BearerStatus.NONE.getValue();
                                            break;
                                        case 1:
                                            nrState = BearerStatus.FREQUENCY_RANGE_1.getValue();
                                            break;
                                        case 2:
                                            nrState = BearerStatus.FREQUENCY_RANGE_2.getValue();
                                            break;
                                        default:
                                            nrState = BearerStatus.UNKNOWN.getValue();
                                    }
                                    break bearerLookup;
                                }
                                // A null result leaves the loop and moves on to the text parse.
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Logging.logToSink(LogLevel.WARNING.level, "SS", "Ex while retrieving Nr Bearer status", e);
                    }
                    String description = li.telephonyObject.toString();
                    try {
                        // Flag 2 is Pattern.CASE_INSENSITIVE. The group takes an optional minus
                        // sign and a single digit. Example: text containing nrBearerStatus=2 gives
                        // FREQUENCY_RANGE_2, and NrBearerStatus=-1 gives UNKNOWN.
                        Matcher matcher = Pattern.compile("NrBearerStatus=(-?[0-9])", 2).matcher(description);
                        if (matcher.find(0)) {
                            String group = matcher.group(1);
                            if (group != null) {
                                switch (Integer.parseInt(group)) {
                                    case 0:
                                        nrState = BearerStatus.NONE.getValue();
                                        break;
                                    case 1:
                                        nrState = BearerStatus.FREQUENCY_RANGE_1.getValue();
                                        break;
                                    case 2:
                                        nrState = BearerStatus.FREQUENCY_RANGE_2.getValue();
                                        break;
                                    default:
                                        nrState = BearerStatus.UNKNOWN.getValue();
                                }
                                break bearerLookup;
                            }
                        }
                    } catch (Exception e) {
                        Logging.logToSink(LogLevel.WARNING.level, "TUServiceS",
                                "Exception during parsing Nr Bearer status.", e);
                    }
                    // Reached when neither the getter nor the text produced a value.
                    nrState = BearerStatus.ERROR.getValue();
                } else {
                    nrState = BearerStatus.ERROR.getValue();
                }
            } else {
                nrState = BearerStatus.ERROR.getValue();
            }
        }
        tr.bearerStatus = nrState;
    }

    /**
     * TD-SCDMA identity. The CPID is kept only within 0..127.
     */
    @SuppressLint({"NewApi"})
    public static void populateTdscdmaIdentity(TestResult tr, CellIdentityTdscdma cit) {
        tr.setMcc(cit.getMccString());
        tr.setMnc(cit.getMncString());
        tr.setAreaCode(cit.getLac());
        tr.setCellId(cit.getCid());
        int cpid = cit.getCpid();
        if (cpid < 0 || cpid > 127) {
            DefaultMarker marker = Defaults.marker;
            cpid = -32768;
        }
        tr.cpid = cpid;
        // The UARFCN is stored in the arfcn slot.
        tr.setArfcn(cit.getUarfcn());
        tr.networkType = Generation.TD_SCDMA;
        if (Build.VERSION.SDK_INT > 29) {
            tr.setAdditionalPlmns(cit.getAdditionalPlmns());
        }
    }

    /**
     * WCDMA identity. The PSC goes into psc and the UARFCN into arfcn.
     */
    @SuppressLint({"NewApi"})
    public static void populateWcdmaIdentity(TestResult tr, CellIdentityWcdma ciw) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk > 27) {
            tr.setMcc(ciw.getMccString());
            tr.setMnc(ciw.getMncString());
        } else {
            tr.setMcc(String.valueOf(ciw.getMcc()));
            tr.setMnc(String.valueOf(ciw.getMnc()));
        }
        tr.setAreaCode(ciw.getLac());
        tr.setCellId(ciw.getCid());
        tr.setPsc(ciw.getPsc());
        DefaultMarker marker = Defaults.marker;
        // WCDMA has no PCI; the PSC set above plays that part.
        tr.setPci(-16384);
        if (sdk > 23) {
            tr.setArfcn(ciw.getUarfcn());
        }
        if (sdk > 29) {
            tr.setAdditionalPlmns(ciw.getAdditionalPlmns());
        }
        tr.networkType = Generation._3G;
    }

    /**
     * Below API 28 the connection status is not available, and connectionStatus keeps its value.
     */
    public static void applyConnectionStatus(TestResult tr, CellInfo cellInfo) {
        if (Build.VERSION.SDK_INT >= 28) {
            // The raw platform status is mapped through ConnectionStatus and stored as that enum's
            // value.
            tr.connectionStatus = ConnectionStatus.fromValue(cellInfo.getCellConnectionStatus()).getValue();
        }
    }

    /**
     * Rebuilds the current serving-cell identity and compares it, field by field as strings, with
     * values the caller stored earlier. It returns true when no telephony manager is available,
     * and in the multi-SIM pre-API-24 path when no ConnectivityManager is available, so an
     * unreadable state counts as unchanged. Otherwise it returns true only if the cell id,
     * technology, every other identity field and the metered state all match and wifiIpv6 is the
     * not-collected marker.
     */
    @SuppressLint({"MissingPermission"})
    public static boolean isCurrentConnectionUnchanged(Context context, NetworkType type, String cellId, String areaCode,
            String networkType, String pci, String psc, String cpid, String bsic, String arfcn, String bandwidth,
            String wifiIpv6, String meteredState) {
        boolean unchanged = true;
        // Cell lists and registration info are read only with location permission. Without it
        // buildConnectionInfo returns just the seed built from MCC, MNC and technology.
        boolean locationGranted = NetworkUtils.hasLocationPermission(context, true);
        TelephonyManager tm;
        try {
            tm = TelephonyProvider.getInstance().getTelephonyManager();
        } catch (TelephonyManagerError managerError) {
            return unchanged;
        }
        int radioType = getRadioNetworkType(context, tm);
        boolean multiSim = SdkPrefs.getPhoneCount(context) > 1;
        // On multi-SIM devices below API 24 the technology comes from the active network's subtype
        // when it is mobile (type 0). When that gives 0, the per-SIM lookup in getNetworkTypeCode
        // is used.
        if (multiSim && Build.VERSION.SDK_INT < 24) {
            SimDetails details = SdkPrefs.getCurrentSim(context);
            ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService("connectivity");
            if (connMngr == null) {
                return true;
            }
            NetworkInfo info = connMngr.getActiveNetworkInfo();
            if (info != null && info.getType() == 0) {
                radioType = info.getSubtype();
            } else {
                radioType = 0;
            }
            if (radioType == 0) {
                radioType = getNetworkTypeCode(tm, details);
            }
        }
        RadioTechnology networkInfo = RadioTechnology.fromNetworkType(radioType);
        List<CellInfo> cellInfos = null;
        // For multi-SIM, the current SIM's details drive the MCC/MNC lookup, its slot index drives
        // the cell choice, and the phone count selects the multi-SIM branch of
        // buildConnectionInfo.
        String[] mccMnc = getNetworkMccMnc(tm, locationGranted, networkInfo, multiSim,
                multiSim ? SdkPrefs.getCurrentSim(context) : null);
        RegistrationState locInfo;
        if (locationGranted) {
            cellInfos = getAllCellInfos(context, tm);
            locInfo = createTelephonyCache(context);
        } else {
            locInfo = null;
        }
        TestResult tr = buildConnectionInfo(cellInfos, tm, locInfo, locationGranted, mccMnc[0], mccMnc[1],
                RadioTechnology.fromNetworkType(radioType), multiSim ? SdkPrefs.getCurrentSim(context).slotIndex : 0,
                multiSim ? SdkPrefs.getPhoneCount(context) : 1);
        // The technology code is aligned with the generation of the identity found, so an NR code
        // over an LTE identity compares as FIVEG_LTE.
        int technology = normalizeTechnology(tr.networkType, RadioTechnology.fromNetworkType(radioType).getCode());
        // Every field is compared through String.valueOf, so the stored strings must use the same
        // plain decimal text, markers included.
        String trCellId = String.valueOf(tr.cellId);
        String trAreaCode = String.valueOf(tr.areaCode);
        String trPci = String.valueOf(tr.pci);
        String trPsc = String.valueOf(tr.psc);
        String trCpid = String.valueOf(tr.cpid);
        String trBsic = String.valueOf(tr.bsic);
        String trArfcn = String.valueOf(tr.arfcn);
        String trBandwidth = String.valueOf(tr.bandwidth);
        String trTechnology = String.valueOf(technology);
        String trMetered = String.valueOf(getMeteredState(context, type));
        // Cell id and technology are tested first, and a mismatch in either returns false.
        if (cellId.equals(trCellId) && networkType.equals(trTechnology)) {
            DefaultMarker marker = Defaults.marker;
            // wifiIpv6 must be the not-collected marker; any collected value makes the connection
            // count as changed.
            if (wifiIpv6.equals("-16384") && arfcn.equals(trArfcn) && pci.equals(trPci) && psc.equals(trPsc)
                    && areaCode.equals(trAreaCode) && cpid.equals(trCpid) && bandwidth.equals(trBandwidth)
                    && bsic.equals(trBsic) && meteredState.equals(trMetered)) {
                return unchanged;
            }
        }
        return false;
    }

    /**
     * True when the network has the transport that type implies plus capability 12 (internet):
     * transport 0 (cellular) for mobile types and transport 1 (Wi-Fi) for Wi-Fi types. A type that
     * NetworkUtils counts as neither mobile nor Wi-Fi never matches.
     */
    @SuppressLint({"NewApi"})
    public static boolean isMatchingTransport(NetworkCapabilities caps, NetworkType type) {
        if (NetworkUtils.isMobileType(type) && caps.hasTransport(0) && caps.hasCapability(12)) {
            return true;
        }
        return NetworkUtils.isWifiType(type) && caps.hasTransport(1) && caps.hasCapability(12);
    }

    /**
     * Groups the CDMA-family codes together with TD_SCDMA. getNetworkMccMnc uses the result to
     * choose its CDMA path, and getCellInfoList uses it to skip the MCC check in isFilteredCell.
     */
    public static boolean isCdmaTechnology(RadioTechnology radioTechnology) {
        switch (radioTechnology) {
            case CDMA:
            case XRTT:
            case EHRPD:
            case EVDO0:
            case EVDOA:
            case EVDOB:
            case TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    /**
     * Flags an NR identity over a result already typed 4G whose NCI is Integer.MAX_VALUE, and logs
     * a warning; buildConnectionInfo then skips that NR cell. A result of any other generation is
     * never flagged.
     */
    public static boolean isIncorrectNrSa(TestResult tr, CellIdentityNr cinr) {
        if (tr.networkType == Generation._4G && cinr.getNci() == 2147483647L) {
            Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation", "Incorrect 5G SA detected", null);
            return true;
        }
        return false;
    }

    /**
     * Returns true when a cell should be dropped from the neighbour list, and false for every cell
     * when Config.reportingDisabled is set. Callers pass the MCC as manufacturer and the MNC as
     * locationArea. A cell is kept only if normalisation leaves its id and area code unchanged,
     * both strings are present, neither equals ByteUnits.MAX_28_BIT_VALUE or
     * ByteUnits.MAX_INT_STRING, the first parses above 0 (not checked when isCdma) and the second
     * parses to 0 or more. Example: "310"/"260" with normal ids is kept; MCC "0" on a non-CDMA
     * technology is dropped.
     */
    public static boolean isFilteredCell(boolean isCdma, String manufacturer, String locationArea, long cellId,
            int areaCode, Generation manufacturerCode) {
        boolean reportingDisabled = Config.getInstance().reportingDisabled;
        boolean keep = false;
        if (reportingDisabled) {
            return false;
        }
        if (cellId == TestResult.normalizeCellId(cellId, manufacturerCode)
                && areaCode == TestResult.normalizeAreaCode(areaCode, manufacturerCode)
                && manufacturer != null && locationArea != null) {
            String max28Bit = ByteUnits.MAX_28_BIT_VALUE;
            if (!manufacturer.equals(max28Bit) && !locationArea.equals(max28Bit)) {
                String maxInt = ByteUnits.MAX_INT_STRING;
                if (!manufacturer.equals(maxInt) && !locationArea.equals(maxInt)
                        && (isCdma || Integer.parseInt(manufacturer) > 0) && Integer.parseInt(locationArea) >= 0) {
                    return keep;
                }
            }
        }
        return true;
    }

    /**
     * Returns {downstream, upstream} kbps as NetworkCapabilities estimates them, for the first
     * network whose transport matches type. Both values are the not-collected marker below API 21,
     * without a ConnectivityManager, or when no network matches; an exception gives the invalid
     * marker for both.
     */
    public static int[] getLinkBandwidths(Context context, NetworkType type) {
        try {
            int[] downUp = new int[2];
            DefaultMarker marker = Defaults.marker;
            downUp[0] = -16384;
            downUp[1] = -16384;
            if (Build.VERSION.SDK_INT < 21) {
                return downUp;
            }
            ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService("connectivity");
            if (connMngr == null) {
                return downUp;
            }
            Network[] networks = connMngr.getAllNetworks();
            if (networks != null && networks.length != 0) {
                for (Network network : networks) {
                    NetworkCapabilities networkCaps = connMngr.getNetworkCapabilities(network);
                    if (networkCaps != null && isMatchingTransport(networkCaps, type)) {
                        return new int[]{networkCaps.getLinkDownstreamBandwidthKbps(),
                                networkCaps.getLinkUpstreamBandwidthKbps()};
                    }
                }
            }
            return downUp;
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation",
                    "Error accessing Connectivity Manager.", e);
            DefaultMarker marker = Defaults.marker;
            return new int[]{-32768, -32768};
        }
    }

    /**
     * Returns {MCC, MNC} for the SIM. The configuration values are read first, but a ready SIM
     * (state 5) with an operator string of at least three characters replaces them, and any other
     * SIM state replaces them with the not-collected pair. Example: operator "310260" gives
     * {"310","260"}; a ready SIM with a two-character operator keeps the configuration pair; an
     * absent SIM gives not collected for both.
     */
    public static String[] getSimMccMnc(Context context, TelephonyManager manager) {
        DefaultMarker marker = Defaults.marker;
        String[] mccMnc = {"-32768", "-32768"};
        try {
            if (context != null) {
                int mcc = context.getResources().getConfiguration().mcc;
                int mnc = context.getResources().getConfiguration().mnc;
                // Both configuration values must be non-zero. The configuration stores an MNC of
                // zero as 65535, so that value is written out as 0.
                if (mcc != 0 && mnc != 0) {
                    mccMnc[0] = String.valueOf(mcc);
                    mccMnc[1] = String.valueOf(mnc == 65535 ? 0 : mnc);
                }
            }
            if (manager != null && manager.getSimState() == 5) {
                String simOp = manager.getSimOperator();
                if (simOp != null && simOp.length() >= 3) {
                    String mcc = simOp.substring(0, 3);
                    String mnc = simOp.substring(3);
                    mccMnc[0] = mcc;
                    mccMnc[1] = mnc;
                }
                return mccMnc;
            }
            mccMnc[0] = "-16384";
            mccMnc[1] = "-16384";
            return mccMnc;
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Get SIM MCC MNC exception: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
            return mccMnc;
        }
    }

    /**
     * Returns {MCC, MNC} of the registered network, with both starting as the invalid marker. The
     * operator string is read per slot through reflection on multi-SIM below API 28, or taken
     * whole from PhoneProperties below API 22; otherwise getNetworkOperator is used. A CDMA
     * technology on a CDMA phone (type 2) gives the not-collected MCC and the CDMA system id as
     * MNC, read only with location permission. All other cases split the operator string after
     * three digits. Example: "310260" gives {"310","260"}.
     */
    public static String[] getNetworkMccMnc(TelephonyManager tm, boolean isLocationGranted, RadioTechnology networkInfo,
            boolean multiSim, SimDetails sd) {
        DefaultMarker marker = Defaults.marker;
        String[] mccMnc = {"-32768", "-32768"};
        try {
            int sdk;
            String networkOperator;
            if (multiSim && (sdk = Build.VERSION.SDK_INT) < 28) {
                if (multiSim && sdk < 22) {
                    return PhoneProperties.getOperatorParts(sd, PhoneProperties.isMultiOperatorSupported());
                }
                networkOperator = SimDetails.invokeStringMethod(tm, "getNetworkOperatorForPhone", sd.slotIndex);
            } else {
                networkOperator = tm.getNetworkOperator();
            }
            // Phone type 2 is the CDMA phone type, required for the CdmaCellLocation cast below.
            if (isCdmaTechnology(networkInfo) && tm.getPhoneType() == 2) {
                if (isLocationGranted) {
                    try {
                        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) tm.getCellLocation();
                        mccMnc[0] = "-16384";
                        if (cdmaCellLocation != null) {
                            mccMnc[1] = String.valueOf(cdmaCellLocation.getSystemId());
                        }
                    } catch (Exception ex) {
                        Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation",
                                "Get network CDMA MCCMNC exception: " + ex.getMessage(), ex);
                    }
                }
            } else {
                // A string shorter than four characters, or the text "null", returns both values
                // invalid.
                if (networkOperator == null || networkOperator.length() < 4 || networkOperator.equals("null")) {
                    return mccMnc;
                }
                mccMnc[0] = networkOperator.substring(0, 3);
                mccMnc[1] = networkOperator.substring(3);
                // The MCC is kept only when sanitizeInt of its parsed value is 0 or more. A
                // non-numeric operator string throws here and ends in the catch, with both values
                // invalid.
                mccMnc[0] = NetworkUtils.sanitizeInt(Integer.parseInt(mccMnc[0])) >= 0 ? mccMnc[0] : "-32768";
            }
            String mnc;
            // The MNC check runs on both paths. In the CDMA path without location, it parses the
            // invalid marker and keeps it.
            if (NetworkUtils.sanitizeInt(Integer.parseInt(mccMnc[1])) >= 0) {
                mnc = mccMnc[1];
            } else {
                DefaultMarker fallbackMarker = Defaults.marker;
                mnc = "-32768";
            }
            mccMnc[1] = mnc;
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Get network MCCMNC exception: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
            DefaultMarker errorMarker = Defaults.marker;
            mccMnc = new String[]{"-32768", "-32768"};
        }
        return mccMnc;
    }

    /**
     * True only when the active network is connected and of type 0 (mobile); no
     * ConnectivityManager, no active network or any exception gives false.
     */
    @SuppressLint({"MissingPermission"})
    public static boolean isOnMobileNetwork(Context context) {
        boolean isOnMobile = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.getType() == 0 && info.isConnected()) {
                isOnMobile = true;
            }
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Error verify if on Mobile: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
        }
        return isOnMobile;
    }

    /**
     * Classifies the connection. A connected active network maps by its type, 9 to ethernet, 0 and
     * 2 to 5 to mobile, 1 and 6 to Wi-Fi, each split by its roaming flag, and anything else to
     * NONE. With no connected network, the SIM and service state decide between call-service-only,
     * NO_SERVICE and NONE. A null context, a missing telephony manager, a missing
     * ConnectivityManager or a failing active-network query gives UNKNOWN.
     */
    public static NetworkType getConnectionType(Context context) {
        if (context == null) {
            return NetworkType.UNKNOWN;
        }
        TelephonyManager tm;
        try {
            tm = TelephonyProvider.getInstance().getTelephonyManager();
        } catch (TelephonyManagerError managerError) {
            return NetworkType.UNKNOWN;
        }
        // A SIM counts when the phone type is not 0 and the current SIM's stored MCC or MNC parses
        // to 0 or more, so marker values mean no usable SIM.
        boolean hasCellularSim = (tm != null && tm.getPhoneType() != 0)
                && (Integer.parseInt(SdkPrefs.getCurrentSim(context).mcc) >= 0
                || Integer.parseInt(SdkPrefs.getCurrentSim(context).mnc) >= 0);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        if (cm == null) {
            return NetworkType.UNKNOWN;
        }
        NetworkInfo activeNetwork;
        try {
            activeNetwork = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return NetworkType.UNKNOWN;
        }
        if (activeNetwork != null && activeNetwork.isConnected()) {
            boolean roaming = activeNetwork.isRoaming();
            int type = activeNetwork.getType();
            if (type != 9) {
                switch (type) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (!roaming) {
                            return NetworkType.MOBILE;
                        }
                        return NetworkType.MOBILE_ROAMING;
                    case 1:
                    case 6:
                        if (!roaming) {
                            return NetworkType.WIFI;
                        }
                        return NetworkType.WIFI_ROAMING;
                    default:
                        return NetworkType.NONE;
                }
            }
            return NetworkType.ETHERNET;
        }
        // Airplane mode on (state 2) rules out any cellular explanation, and the result is NONE.
        if (hasCellularSim && getAirplaneModeState(context) != 2) {
            boolean multiSim = SdkPrefs.isMultiSim(context);
            boolean locationGranted = NetworkUtils.hasLocationPermission(context, true);
            boolean networkRoaming = tm.isNetworkRoaming();
            int radioType = getRadioNetworkType(context, tm);
            int serviceState = createTelephonyCache(context).serviceState;
            String mcc = getNetworkMccMnc(tm, locationGranted, RadioTechnology.fromNetworkType(radioType), multiSim,
                    SdkPrefs.getCurrentSim(context))[0];
            // Any sign of registration means voice service without a data connection: service
            // state 0 (in service), a non-zero radio type or a valid network MCC. Example: service
            // state 1, radio type 0 and MCC "-32768" skip this, and a ready SIM then gives
            // NO_SERVICE.
            if (serviceState == 0 || radioType != 0 || Integer.parseInt(mcc) >= 0) {
                if (networkRoaming) {
                    return NetworkType.CALL_SERVICE_ONLY_ROAMING;
                }
                return NetworkType.CALL_SERVICE_ONLY;
            }
            if (SdkPrefs.getCurrentSim(context).simState == 5 && serviceState == 1) {
                return NetworkType.NO_SERVICE;
            }
        }
        return NetworkType.NONE;
    }

    /**
     * Returns 0 when it cannot tell: below API 21, with no ConnectivityManager, with no network
     * info for type 17 (VPN), or after an exception. Otherwise it returns 2 when the VPN network
     * is connected and 1 when it exists but is not connected.
     */
    public static int getVpnState(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return 0;
        }
        boolean connected;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            if (cm == null) {
                return 0;
            }
            NetworkInfo vpnInfo = cm.getNetworkInfo(17);
            if (vpnInfo == null) {
                return 0;
            }
            connected = vpnInfo.isConnected();
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation", "Exception in getNetworkInfo.", e);
            return 0;
        }
        if (connected) {
            return 2;
        }
        return 1;
    }

    /**
     * Builds a fresh RegistrationState on each call from the provider's current snapshot and the
     * context. getConnectionType reads serviceState from it, and other callers pass it on as
     * registration info.
     */
    @SuppressLint({"MissingPermission"})
    public static RegistrationState createTelephonyCache(Context context) {
        NetworkStateSnapshot snapshot = TelephonyProvider.getInstance().getNetworkStateSnapshot();
        return new RegistrationState(snapshot, context);
    }

    /**
     * 0 means unknown, 1 off and 2 on. A missing setting falls back to the default 0 and so reads
     * as off; only an exception gives 0.
     */
    public static int getAirplaneModeState(Context context) {
        int state = 0;
        try {
            state = Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0) == 0 ? 1 : 2;
        } catch (Exception e) {
            // An unreadable setting leaves the state unknown (0).
        }
        return state;
    }

    public static int getCallState(Context context) {
        // The target SDK comes from Config.context, not from the context passed in. From target 31
        // the phone-state permission is required, and without it the result is 0.
        int targetSdk = NetworkUtils.getTargetSdk(Config.context);
        int state = 0;
        if (targetSdk > 30 && !NetworkUtils.hasPhoneStatePermission(context)) {
            return 0;
        }
        try {
            // The provider's value maps 0 to 3, 1 to 1 and 2 to 2; any other value, or an
            // exception, leaves 0.
            int callState = TelephonyProvider.getInstance().getSignalLevel();
            if (callState != 0) {
                if (callState != 1) {
                    if (callState == 2) {
                        state = 2;
                    }
                } else {
                    state = 1;
                }
            } else {
                state = 3;
            }
        } catch (Exception e) {
            Logging.logToSink(LogLevel.ERROR.level, "TUConnectionInformation", "Error in getCallState method.", e);
        }
        return state;
    }

    /**
     * Combines two tri-state flags, mobile data and data roaming, each 1 for on, 0 for off and -1
     * for unknown, into one DataRoamingState value. A SIM that is not ready gives
     * DATA_OFF_ROAMING_OFF. Both flags unknown, a stored roaming value outside -1..1, or an
     * exception give 0.
     */
    @SuppressLint({"MissingPermission"})
    public static int getDataRoamingState(Context context) {
        try {
            if (SdkPrefs.getSimManager(context).currentSim.simState != 5) {
                return DataRoamingState.DATA_OFF_ROAMING_OFF.getValue();
            }
            int mobileDataOn;
            int dataRoamingOn;
            // From API 29 both flags come from TelephonyManager; a TelephonyManagerError makes
            // both unknown.
            if (Build.VERSION.SDK_INT > 28) {
                TelephonyManager tm;
                try {
                    tm = TelephonyProvider.getInstance().getTelephonyManager();
                    mobileDataOn = tm.isDataEnabled() ? 1 : 0;
                } catch (TelephonyManagerError e) {
                    tm = null;
                    mobileDataOn = -1;
                }
                dataRoamingOn = tm != null ? (tm.isDataRoamingEnabled() ? 1 : 0) : -1;
            } else {
                // Older releases take roaming from the stored SIM details and mobile data from the
                // hidden getMobileDataEnabled by reflection, where any failure means unknown.
                ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService("connectivity");
                dataRoamingOn = SdkPrefs.getSimManager(context).currentSim.dataRoaming;
                try {
                    Method dataConnection = connMngr.getClass().getDeclaredMethod("getMobileDataEnabled");
                    dataConnection.setAccessible(true);
                    mobileDataOn = ((Boolean) dataConnection.invoke(connMngr)) ? 1 : 0;
                } catch (Exception e) {
                    mobileDataOn = -1;
                }
            }
            // Example: data on with roaming unknown (1, -1) gives DATA_ON_ROAMING_UNSUPPORTED,
            // while (-1, -1) matches no case and ends at 0.
            if (mobileDataOn == 1 && dataRoamingOn == -1) {
                return DataRoamingState.DATA_ON_ROAMING_UNSUPPORTED.getValue();
            }
            if (mobileDataOn == 0 && dataRoamingOn == -1) {
                return DataRoamingState.DATA_OFF_ROAMING_UNSUPPORTED.getValue();
            }
            if (mobileDataOn == 1 && dataRoamingOn == 0) {
                return DataRoamingState.DATA_ON_ROAMING_OFF.getValue();
            }
            if (mobileDataOn == 0 && dataRoamingOn == 0) {
                return DataRoamingState.DATA_OFF_ROAMING_OFF.getValue();
            }
            if (mobileDataOn == 1 && dataRoamingOn == 1) {
                return DataRoamingState.DATA_ON_ROAMING_ON.getValue();
            }
            if (mobileDataOn == 0 && dataRoamingOn == 1) {
                return DataRoamingState.DATA_OFF_ROAMING_ON.getValue();
            }
            if (mobileDataOn == -1 && dataRoamingOn == 0) {
                return DataRoamingState.DATA_UNSUPPORTED_ROAMING_OFF.getValue();
            }
            if (mobileDataOn == -1 && dataRoamingOn == 1) {
                return DataRoamingState.DATA_UNSUPPORTED_ROAMING_ON.getValue();
            }
        } catch (Exception e) {
            Logging.logToSink(LogLevel.ERROR.level, "TUConnectionInformation", "Ex thrown while accessing TM.", e);
        }
        return 0;
    }

    /**
     * Returns 2 when tethering is seen, 1 when it is not, and 0 when neither source can tell. The
     * sticky tether-state broadcast is read first by registering a null receiver, and a non-empty
     * tethered or active list means tethered. If there is no sticky intent or reading it throws,
     * every network's capabilities are checked for capability 2 instead.
     */
    public static int getTetheringState(Context context) {
        try {
            Intent tethering = context.registerReceiver(null, new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"));
            if (tethering != null) {
                List<String> tethered = tethering.getExtras().getStringArrayList("tetherArray");
                List<String> active = tethering.getExtras().getStringArrayList("activeArray");
                if (tethered == null || tethered.size() <= 0) {
                    if (active != null && active.size() > 0) {
                        return 2;
                    }
                    return 1;
                }
                return 2;
            }
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation", "Failing to reg receiver.", e);
        }
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
                if (cm == null) {
                    return 0;
                }
                Network[] networks = cm.getAllNetworks();
                if (networks == null) {
                    return 0;
                }
                for (Network network : networks) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    // A single network without capabilities ends the whole check with 0, whatever
                    // the later networks would report.
                    if (caps == null) {
                        return 0;
                    }
                    if (caps.hasCapability(2)) {
                        return 2;
                    }
                }
                return 1;
            }
        } catch (Exception e) {
            Logging.logToSink(LogLevel.ERROR.level, "TUConnectionInformation", "Ex accessing ConnectivityManager.", e);
        }
        return 0;
    }

    /**
     * From API 29 the RSSI is parsed from the strength's text after "ss=", where offset 3 is the
     * key length; earlier releases use getDbm. Any exception, such as text with no space after the
     * value, gives the invalid marker.
     */
    public static int getWcdmaRssi(CellSignalStrengthWcdma cswc) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                return parseSignalValue(cswc.toString(), "ss=", 3);
            }
            return cswc.getDbm();
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Get rssi param failed: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
            DefaultMarker marker = Defaults.marker;
            return -32768;
        }
    }

    /**
     * Returns the equivalent home PLMNs as a JSON array only from API 31 with the phone-state
     * permission; every other case, errors included, returns "[]".
     */
    @SuppressLint({"MissingPermission"})
    public static String getEquivalentHomePlmns2(Context context) {
        if (context == null) {
            Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation",
                    "Null Context passed to getEquivalentHomePlmns", null);
            DefaultMarker marker = Defaults.marker;
            return "[]";
        }
        if (Build.VERSION.SDK_INT > 30 && NetworkUtils.hasPhoneStatePermission(context)) {
            try {
                return NetworkUtils.toJsonArray(TelephonyProvider.getInstance().getTelephonyManager().getEquivalentHomePlmns());
            } catch (TelephonyManagerError managerError) {
                DefaultMarker marker = Defaults.marker;
                return "[]";
            } catch (Exception e) {
                Logging.logException("TUConnectionInformation", e, "getEquivalentHomePlmns");
                DefaultMarker marker = Defaults.marker;
                return "[]";
            }
        }
        DefaultMarker marker = Defaults.marker;
        return "[]";
    }

    /**
     * From API 29 a per-cell GSM strength is preferred; otherwise the phone-wide value is used,
     * and with neither the result is invalid. Only rates accepted by isValidBitErrorRate are kept.
     * Example: 3 and 99 are kept, 8 becomes invalid.
     */
    public static int getGsmBitErrorRate(SignalStrength signalStrength, CellSignalStrengthGsm gsm) {
        DefaultMarker marker = Defaults.marker;
        int sdk = Build.VERSION.SDK_INT;
        if (sdk > 28 && gsm != null) {
            int bitErrorRate = gsm.getBitErrorRate();
            if (isValidBitErrorRate(bitErrorRate)) {
                return bitErrorRate;
            }
            return -32768;
        }
        if (signalStrength == null) {
            return -32768;
        }
        int gsmBitErrorRate = signalStrength.getGsmBitErrorRate();
        return isValidBitErrorRate(gsmBitErrorRate) ? gsmBitErrorRate : -32768;
    }

    /**
     * Below API 30, reads the global preferred_network_mode setting and maps it through
     * PreferredNetworkMode. The read has no default, so a missing setting throws and gives ERROR.
     * API 30 and later report NOT_PERFORMED without reading anything.
     */
    public static int getPreferredNetworkType(Context context) {
        if (Build.VERSION.SDK_INT >= 30) {
            return PreferredNetworkMode.NOT_PERFORMED.getValue();
        }
        try {
            return PreferredNetworkMode.fromValue(Settings.Global.getInt(context.getContentResolver(),
                    "preferred_network_mode")).getValue();
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Exception getting preferred network type "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
            return PreferredNetworkMode.ERROR.getValue();
        }
    }

    /**
     * Calls a public int getter by exact name through reflection. With only signalStrength given,
     * SignalStrength's methods are searched. With cellSignalStrength given, only
     * CellSignalStrengthLte and, from API 29, CellSignalStrengthTdscdma are supported, and any
     * other class gives the invalid marker. A missing method, an exception, or a result of
     * Integer.MAX_VALUE or 268435455 all give the invalid marker.
     */
    public static int getSignalValueByMethod(SignalStrength signalStrength, Object cellSignalStrength, String method) {
        int invalid = -32768;
        try {
            Method[] methods;
            if (cellSignalStrength == null && signalStrength != null) {
                methods = SignalStrength.class.getMethods();
            } else {
                if (cellSignalStrength == null) {
                    DefaultMarker marker = Defaults.marker;
                    return -32768;
                }
                if (cellSignalStrength instanceof CellSignalStrengthLte) {
                    methods = CellSignalStrengthLte.class.getMethods();
                } else {
                    if (Build.VERSION.SDK_INT < 29 || !(cellSignalStrength instanceof CellSignalStrengthTdscdma)) {
                        DefaultMarker marker = Defaults.marker;
                        return -32768;
                    }
                    methods = CellSignalStrengthTdscdma.class.getMethods();
                }
            }
            // The first public method with the requested name is invoked with no arguments; the
            // search stops there.
            for (Method candidate : methods) {
                if (candidate.getName().equals(method)) {
                    DefaultMarker marker = Defaults.marker;
                    int value;
                    if (cellSignalStrength == null && signalStrength != null) {
                        value = (Integer) candidate.invoke(signalStrength);
                    } else if (cellSignalStrength != null) {
                        value = (Integer) candidate.invoke(cellSignalStrength);
                    } else {
                        value = -32768;
                    }
                    // The result is cast to Integer and unboxed, so a getter of another return
                    // type throws and ends in the catch with the invalid marker.
                    return value != Integer.MAX_VALUE && value != 268435455 ? value : invalid;
                }
            }
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Get Cell Signal failed: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
        }
        DefaultMarker marker = Defaults.marker;
        return -32768;
    }

    /**
     * Decides whether Wi-Fi connection details may be read. API 29 and later defer to the location
     * check with its flag true, and API 26 to 28 with its flag false. Older releases refuse when
     * ForegroundTracker.shouldReport holds for the current state, or when the app is in the
     * background without the nearby-Wi-Fi permission, and allow otherwise. Any exception refuses.
     */
    public static boolean hasWifiInfoPermission(Context c) {
        boolean denied = false;
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk > 28) {
                return NetworkUtils.hasLocationPermission(c, true);
            }
            if (sdk > 25) {
                return NetworkUtils.hasLocationPermission(c, false);
            }
            if (ForegroundTracker.shouldReport(ForegroundTracker.state)) {
                return false;
            }
            if (ForegroundTracker.isInBackground(c) && !NetworkUtils.hasNearbyWifiPermission(c)) {
                return denied;
            }
            return true;
        } catch (Exception ex) {
            ErrorLog.log(ex, new StringBuilder("Exception during check permission for WiFi Info "),
                    LogLevel.WARNING.level, "TUConnectionInformation", ex);
            return false;
        }
    }

    /**
     * With a subscription id, the hidden getNetworkType(subId) is called through reflection and
     * its text parsed, with a null result giving 0. Without one, the slot-based PhoneProperties
     * lookup is used.
     */
    public static int getNetworkTypeCode(TelephonyManager tm, SimDetails sd) {
        if (sd.hasSubscriptionId) {
            String networkType = SimDetails.invokeStringMethod(tm, "getNetworkType", sd.subscriptionId);
            if (networkType == null) {
                return 0;
            }
            return Integer.parseInt(networkType);
        }
        return PhoneProperties.getNetworkTypeForSub(sd.slotIndex, PhoneProperties.isMultiOperatorSupported());
    }

    /**
     * From API 29 the RSCP is parsed from the strength's text after "rscp=", where offset 5 is the
     * key length. Before that it is not collected, and an exception gives the invalid marker.
     */
    public static int getWcdmaRscp(CellSignalStrengthWcdma cswc) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                return parseSignalValue(cswc.toString(), "rscp=", 5);
            }
            DefaultMarker marker = Defaults.marker;
            return -16384;
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Get rscp param failed: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
            DefaultMarker marker = Defaults.marker;
            return -32768;
        }
    }

    /**
     * Returns the SIM's carrier id, specific or general, once the device is at minSdk or above.
     * Below minSdk, or with a SIM that is not ready, the result is the not-collected marker; a
     * null manager or a returned -1 gives the invalid marker.
     */
    @SuppressLint({"NewApi"})
    public static int getSimCarrierId(TelephonyManager tm, boolean specific, int minSdk) {
        DefaultMarker marker = Defaults.marker;
        int sdk = Build.VERSION.SDK_INT;
        int carrierId = -16384;
        if (sdk >= minSdk) {
            int invalid = -32768;
            if (tm == null) {
                return -32768;
            }
            if (tm.getSimState() == 5) {
                if (specific) {
                    carrierId = tm.getSimSpecificCarrierId();
                } else {
                    carrierId = tm.getSimCarrierId();
                }
            }
            return carrierId != -1 ? carrierId : invalid;
        }
        return -16384;
    }

    /**
     * Returns the DNS servers as a JSON array of address strings. Below API 21 they come from the
     * system properties net.dns1 to net.dns4. Later releases use the link properties of the first
     * network that matches type and has them. No servers, no ConnectivityManager, no network list
     * or any exception gives "[]".
     */
    public static String getDnsServers(Context context, NetworkType type) {
        DefaultMarker marker = Defaults.marker;
        try {
            int sdk = Build.VERSION.SDK_INT;
            List<InetAddress> servers = null;
            if (sdk < 21) {
                ArrayList<InetAddress> propertyServers = new ArrayList<>();
                // The property loop stops at the first missing or empty entry. Example: net.dns1
                // and net.dns2 set with net.dns3 empty reads two servers, and net.dns4 is never
                // read.
                for (int index = 1; index <= 4; index++) {
                    String address;
                    try {
                        address = PhoneProperties.getSystemProperty("net.dns" + index);
                    } catch (Exception e) {
                        Logging.logToSink(LogLevel.INFO.level, "TUPhoneProperty", "Exception in get properties #6", e);
                        address = null;
                    }
                    if (address == null || address.length() == 0) {
                        break;
                    }
                    propertyServers.add(InetAddress.getByName(address));
                }
                servers = propertyServers;
            } else {
                ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService("connectivity");
                if (connMngr == null) {
                    return "[]";
                }
                Network[] networks = connMngr.getAllNetworks();
                if (networks == null) {
                    return "[]";
                }
                for (Network network : networks) {
                    NetworkCapabilities caps = connMngr.getNetworkCapabilities(network);
                    // Networks that match type but have no link properties are passed over, and
                    // the search goes on to the next network.
                    if (caps != null && isMatchingTransport(caps, type)) {
                        LinkProperties linkProperties = connMngr.getLinkProperties(network);
                        if (linkProperties != null) {
                            servers = linkProperties.getDnsServers();
                            break;
                        }
                    }
                }
            }
            if (servers != null && !servers.isEmpty()) {
                ArrayList addresses = new ArrayList();
                for (InetAddress server : servers) {
                    addresses.add(NetworkUtils.addressToString(server));
                }
                return NetworkUtils.toJsonArray(addresses);
            }
            return "[]";
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Error accessing CM."),
                    LogLevel.ERROR.level, "TUConnectionInformation", e);
            return "[]";
        }
    }

    /**
     * Aligns a RadioTechnology code with the generation of the identity actually found. An NR_5G
     * code becomes FIVEG_LTE over a 4G identity, stays as it is over a 5G identity, and becomes
     * FIVEG_UNKNOWN otherwise. Any other known code whose generation disagrees with a known
     * generation becomes UNKNOWN. Example: an LTE code with a 3G identity gives UNKNOWN, and any
     * code with an UNKNOWN generation is kept.
     */
    public static int normalizeTechnology(Generation generation, int networkInfo) {
        if (networkInfo == RadioTechnology.NR_5G.getCode()) {
            if (generation == Generation._4G) {
                networkInfo = RadioTechnology.FIVEG_LTE.getCode();
            } else if (generation != Generation._5G) {
                networkInfo = RadioTechnology.FIVEG_UNKNOWN.getCode();
            }
        } else {
            RadioTechnology unknown = RadioTechnology.UNKNOWN;
            if (networkInfo != unknown.getCode() && generation != Generation.UNKNOWN
                    && Generation.fromRadioTechnology(RadioTechnology.fromCode(networkInfo)) != generation) {
                networkInfo = unknown.getCode();
            }
        }
        return networkInfo;
    }

    public static String getSimOperatorName(TelephonyManager tm) {
        if (tm == null) {
            DefaultMarker marker = Defaults.marker;
            return "-32768";
        }
        // SIM ready.
        if (tm.getSimState() == 5) {
            String name = null;
            // For a ready SIM the carrier-id name is preferred from API 28, then the SIM operator
            // name; an empty result falls through to the invalid marker.
            if (Build.VERSION.SDK_INT > 27 && tm.getSimCarrierIdName() != null) {
                name = tm.getSimCarrierIdName().toString();
            }
            if (name == null) {
                name = tm.getSimOperatorName();
            }
            if (name != null && !name.equals("")) {
                return name;
            }
            DefaultMarker marker = Defaults.marker;
            return "-32768";
        }
        // SIM absent.
        if (tm.getSimState() == 1) {
            DefaultMarker marker = Defaults.marker;
            return "-16384";
        }
        DefaultMarker marker = Defaults.marker;
        return "-32768";
    }

    /**
     * Reads the integer that starts offset characters after the first occurrence of key and ends
     * at the next space. The text must have a space after the value; otherwise indexOf gives -1
     * and substring throws, which the callers catch. Example: "ss=-85 ber=99" with key "ss=" and
     * offset 3 reads "-85" and returns -85. A missing key or a value of Integer.MAX_VALUE gives
     * the invalid marker.
     */
    public static int parseSignalValue(String text, String key, int offset) {
        if (text.contains(key)) {
            int start = text.indexOf(key) + offset;
            int parsed = Integer.parseInt(text.substring(start, text.indexOf(" ", start)));
            if (parsed != Integer.MAX_VALUE) {
                return parsed;
            }
        }
        DefaultMarker marker = Defaults.marker;
        return -32768;
    }

    /**
     * Returns the cell list, or null when there is no manager or an exception occurs. On API 29
     * and later with target 29 or later, CellInfoFuture supplies the list; otherwise
     * getAllCellInfo is called directly.
     */
    @SuppressLint({"MissingPermission"})
    public static List<CellInfo> getAllCellInfos(Context context, TelephonyManager tm) {
        if (tm == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= 29 && NetworkUtils.getTargetSdk(context) >= 29) {
                return CellInfoFuture.getCellInfos(tm);
            }
            return tm.getAllCellInfo();
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Ex thrown in get cell infos #1: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
            return null;
        }
    }

    /**
     * Disabled collection gives the not-collected marker. When enabled, a null list, or a size()
     * that throws, gives the invalid marker.
     */
    public static int getCellInfoCount(List cellInfos, boolean enabled) {
        DefaultMarker marker = Defaults.marker;
        if (!enabled) {
            return -16384;
        }
        int count = -32768;
        if (cellInfos != null) {
            try {
                count = cellInfos.size();
            } catch (Exception e) {
                DefaultMarker errorMarker = Defaults.marker;
                Logging.logToSink(LogLevel.ERROR.level, "TUConnectionInformation", "Ex retrieving cell info", e);
            }
        }
        return count;
    }

    /**
     * Without the phone-state permission on API 29 and later with target 29 or later, the radio
     * type comes from the slot-based PhoneProperties lookup instead of
     * TelephonyManager.getNetworkType. tm is used only on the other path.
     */
    @SuppressLint({"MissingPermission"})
    public static int getRadioNetworkType(Context context, TelephonyManager tm) {
        if (Build.VERSION.SDK_INT >= 29 && NetworkUtils.getTargetSdk(context) >= 29
                && !NetworkUtils.hasPhoneStatePermission(context)) {
            return PhoneProperties.getNetworkTypeForSub(SdkPrefs.getCurrentSim(context).slotIndex,
                    PhoneProperties.isMultiOperatorSupported());
        }
        return tm.getNetworkType();
    }

    /**
     * Builds a fresh SignalValues for the connection type; NONE, UNKNOWN and ETHERNET return it
     * untouched. Wi-Fi reads RSSI and link speeds from the current connection. Mobile types fill
     * it through the single- or dual-SIM path when both cellId and networkId are valid, then turn
     * out-of-range readings into the invalid marker while letting the not-collected marker
     * through. An exception is logged, and whatever was filled so far is returned.
     */
    public static SignalValues getSignalStrengthInfo(Context context, NetworkType type, RadioTechnology networkInfo,
            TelephonyManager manager, List<CellInfo> cellInfoList, RegistrationState locInfo, long cellIdDual, long cellId,
            int networkId) {
        SignalValues sv = new SignalValues();
        if (type != NetworkType.NONE && type != NetworkType.UNKNOWN && type != NetworkType.ETHERNET) {
            try {
                boolean isWifi = NetworkUtils.isWifiType(type);
                if (isWifi) {
                    // With Wi-Fi info collection off, the defaults of the new SignalValues are
                    // returned.
                    if (!NetworkUtils.wifiInfoEnabled) {
                        return sv;
                    }
                    DefaultMarker marker = Defaults.marker;
                    sv.rssi = -32768;
                    sv.rxLinkSpeed = -32768;
                    sv.txLinkSpeed = -32768;
                    WifiHelper wifiHelper = WifiHelper.getInstance(context.getApplicationContext());
                    if (wifiHelper != null && wifiHelper.isAvailable() && isWifiConnected(context, false)) {
                        WifiInfo wifiInfo = wifiHelper.getConnectionInfo();
                        if (wifiInfo != null) {
                            // From API 29 separate transmit and receive speeds exist. Earlier only
                            // getLinkSpeed is read into txLinkSpeed, and rxLinkSpeed stays
                            // invalid.
                            if (Build.VERSION.SDK_INT > 28) {
                                sv.txLinkSpeed = wifiInfo.getTxLinkSpeedMbps();
                                sv.rxLinkSpeed = wifiInfo.getRxLinkSpeedMbps();
                            } else {
                                sv.txLinkSpeed = wifiInfo.getLinkSpeed();
                            }
                            sv.rssi = wifiInfo.getRssi();
                        }
                        if (sv.txLinkSpeed < 0) {
                            sv.txLinkSpeed = -32768;
                        }
                        int rxLinkSpeed = sv.rxLinkSpeed;
                        if (rxLinkSpeed != -16384 && rxLinkSpeed < 0) {
                            sv.rxLinkSpeed = -32768;
                        }
                        // -127 dBm and below count as no reading. Example: -127 becomes invalid,
                        // while -70 is kept and later passes the general -160..-1 check.
                        if (sv.rssi <= -127) {
                            sv.rssi = -32768;
                        }
                    }
                } else {
                    DefaultMarker marker = Defaults.marker;
                    // Without a valid serving cell id and area code there is nothing to match, so
                    // the cellular readings and their checks are skipped.
                    if (cellId != -32768 && networkId != -32768) {
                        if (manager != null) {
                            // Both paths return early with RSSI invalid when the current
                            // technology differs from networkInfo, unless networkInfo is FIVEG_LTE
                            // or FIVEG_UNKNOWN.
                            if (SdkPrefs.isMultiSim(context)) {
                                populateDualSimSignal(context, sv, manager, cellInfoList, networkInfo, locInfo, cellId,
                                        networkId, cellIdDual);
                            } else {
                                populateSingleSimSignal(context, sv, manager, cellInfoList, networkInfo, locInfo,
                                        cellIdDual, cellId, networkId);
                            }
                        }
                        int asuLevel = sv.asuLevel;
                        // Range checks: ASU 0..99, level 0..4 and timing advance 0..1282. Example:
                        // level 5 and timing advance 1300 both become invalid, level 3 is kept.
                        if (asuLevel != -16384 && (asuLevel < 0 || asuLevel > 99)) {
                            sv.asuLevel = -32768;
                        }
                        int level = sv.level;
                        if (level != -16384 && (level < 0 || level > 4)) {
                            sv.level = -32768;
                        }
                        int timingAdvance = sv.timingAdvance;
                        if (timingAdvance != -16384 && (timingAdvance < 0 || timingAdvance > 1282)) {
                            sv.timingAdvance = -32768;
                        }
                        int rsrp = sv.rsrp;
                        // The LTE checks run only when RSRP is not the not-collected marker. RSRP,
                        // RSRQ and CQI then use the SignalValues validators, and RSSNR must lie
                        // within -200..300.
                        if (rsrp != -16384) {
                            if (!SignalValues.isValidRsrp(rsrp)) {
                                sv.rsrp = -32768;
                            }
                            if (!SignalValues.isValidRsrq(sv.rsrq)) {
                                sv.rsrq = -32768;
                            }
                            int rssnr = sv.rssnr;
                            if (rssnr < -200 || rssnr > 300) {
                                sv.rssnr = -32768;
                            }
                            if (!SignalValues.isValidCqi(sv.cqi)) {
                                sv.cqi = -32768;
                            }
                        }
                    }
                }
                int rssi = sv.rssi;
                // This bound of -160..-1 dBm applies to Wi-Fi and cellular alike. Example: -40 is
                // kept, while 0 and -170 become invalid.
                if (rssi != -16384 && (rssi < -160 || rssi > -1)) {
                    sv.rssi = -32768;
                }
            } catch (Exception e) {
                Logging.logToSink(LogLevel.ERROR.level, "TUConnectionInformation", "Exception while getting RSSI.", e);
            }
        }
        return sv;
    }

    /**
     * Reports whether the relevant network is metered. API 21 to 22 scan all networks for the
     * first whose transport matches type; API 23 and later read the active network's capabilities,
     * whatever type is. A network with capability 11 (not metered) or 25 (temporarily not metered)
     * is NOT_METERED, and otherwise METERED. Missing capabilities or an exception give UNKNOWN,
     * and below API 21 the result is NOT_PERFORMED.
     */
    public static int getMeteredState(Context context, NetworkType type) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 21) {
            try {
                ConnectivityManager connMng = (ConnectivityManager) context.getSystemService("connectivity");
                if (connMng == null) {
                    return MeteredState.UNKNOWN.getValue();
                }
                NetworkCapabilities networkCaps;
                if (sdk <= 22) {
                    Network[] networks = connMng.getAllNetworks();
                    if (networks == null) {
                        return MeteredState.UNKNOWN.getValue();
                    }
                    networkCaps = null;
                    for (int index = 0; index < networks.length; index++) {
                        networkCaps = connMng.getNetworkCapabilities(networks[index]);
                        if (networkCaps != null) {
                            if (isMatchingTransport(networkCaps, type)) {
                                break;
                            }
                            // A non-matching network's capabilities are cleared, so that finishing
                            // the loop without a match leaves null and gives UNKNOWN.
                            networkCaps = null;
                        }
                    }
                } else {
                    networkCaps = connMng.getNetworkCapabilities(connMng.getActiveNetwork());
                }
                if (networkCaps == null) {
                    return MeteredState.UNKNOWN.getValue();
                }
                if (!networkCaps.hasCapability(11) && !networkCaps.hasCapability(25)) {
                    return MeteredState.METERED.getValue();
                }
                return MeteredState.NOT_METERED.getValue();
            } catch (Exception e) {
                return MeteredState.UNKNOWN.getValue();
            }
        }
        return MeteredState.NOT_PERFORMED.getValue();
    }

    /**
     * NR cell details. These are empty details unless the API is 29+, the last generation is not
     * 5G and li is NR connected. In that case the result starts fully invalid and is filled from the NR
     * cell findNrCellInfo picks, and stays invalid when there is none.
     */
    public static NrCellDetails getNrCellDetails(List<CellInfo> cellInfos, RegistrationState li) {
        NrCellDetails details = new NrCellDetails();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            // Config.generation already being 5G skips collection, and the empty details are
            // returned.
            Generation lastGeneration = Config.generation;
            Generation nrGeneration = Generation._5G;
            if (lastGeneration != nrGeneration && li != null && li.isNrConnected()) {
                NrCellDetails nrDetails = new NrCellDetails();
                DefaultMarker marker = Defaults.marker;
                nrDetails.nci = -32768;
                nrDetails.tac = -32768;
                nrDetails.pci = -32768;
                nrDetails.nrarfcn = -32768;
                nrDetails.bandsJson = "[]";
                nrDetails.additionalPlmnsJson = "[]";
                nrDetails.connectionStatus = ConnectionStatus.ERROR;
                nrDetails.generation = Generation.UNKNOWN;
                String invalid = "-32768";
                nrDetails.mcc = "-32768";
                nrDetails.mnc = "-32768";
                CellInfoNr nr = findNrCellInfo(cellInfos);
                if (nr == null) {
                    return nrDetails;
                }
                CellIdentityNr identity = (CellIdentityNr) nr.getCellIdentity();
                // NCI and TAC are normalised as 5G values, while PCI and NRARFCN go through
                // sanitizeInt.
                nrDetails.nci = TestResult.normalizeCellId(identity.getNci(), nrGeneration);
                nrDetails.tac = TestResult.normalizeAreaCode(identity.getTac(), nrGeneration);
                nrDetails.pci = NetworkUtils.sanitizeInt(identity.getPci());
                nrDetails.nrarfcn = NetworkUtils.sanitizeInt(identity.getNrarfcn());
                if (sdk >= 30) {
                    nrDetails.bandsJson = NetworkUtils.formatBands(identity.getBands());
                    nrDetails.additionalPlmnsJson = NetworkUtils.toPlmnJson(identity.getAdditionalPlmns());
                }
                nrDetails.connectionStatus = ConnectionStatus.fromValue(nr.getCellConnectionStatus());
                nrDetails.generation = nrGeneration;
                String mccString = identity.getMccString();
                // MCC and MNC are kept only when TestResult's validators accept them; otherwise
                // they stay invalid.
                nrDetails.mcc = !TestResult.isValidMcc(mccString) ? "-32768" : mccString;
                String mncString = identity.getMncString();
                nrDetails.mnc = TestResult.isValidMnc(mncString) ? mncString : invalid;
                return nrDetails;
            }
        }
        return details;
    }

    /**
     * Uses getEcNo from API 30 and parses "ecno=" from the text on API 28 to 29, where offset 5 is
     * the key length. Before API 28 it is not collected, and an exception gives the invalid
     * marker.
     */
    public static int getWcdmaEcNo(CellSignalStrengthWcdma cswc) {
        try {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 30) {
                return cswc.getEcNo();
            }
            if (sdk >= 28) {
                return parseSignalValue(cswc.toString(), "ecno=", 5);
            }
            DefaultMarker marker = Defaults.marker;
            return -16384;
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Get ecno param failed: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
            DefaultMarker marker = Defaults.marker;
            return -32768;
        }
    }

    /**
     * Chooses the serving cell and copies its identity into a TestResult seeded with the network
     * MCC, MNC and technology. Without location permission, or with an invalid MCC or MNC, only
     * the seed is returned. On API 30 and later the registration info's identity is tried first.
     * Otherwise the registered cells in allCellInfos are searched under the single- or multi-SIM
     * rules, and old or 2G devices fall back to the legacy CellLocation. networkType records which
     * identity filler last ran.
     */
    @SuppressLint({"MissingPermission"})
    public static TestResult buildConnectionInfo(List<CellInfo> allCellInfos, TelephonyManager manager, RegistrationState li,
            boolean locationGranted, String mcc, String mnc, RadioTechnology netInfo, int simSlot, int phoneCount) {
        TestResult defaultTestResult = new TestResult(mcc, mnc, netInfo);
        if (locationGranted) {
            DefaultMarker marker = Defaults.marker;
            // The seed MCC and MNC must both be valid. The not-collected marker passes this check,
            // so a CDMA network without an MCC still goes on.
            if (!mcc.equals("-32768") && !mnc.equals("-32768")) {
                Generation gen = Generation.fromRadioTechnology(netInfo);
                int sdk = Build.VERSION.SDK_INT;
                // On API 30 and later the identity from the registration info is used first, but
                // only if its class fits the generation of netInfo. A mismatched or absent
                // identity leaves the seed as it is and falls through to the list search.
                if (sdk >= 30 && li != null) {
                    NetworkRegistrationInfo registration = li.registrationInfo;
                    if (registration != null && registration.getCellIdentity() != null) {
                        CellIdentity cid = li.registrationInfo.getCellIdentity();
                        if (cid instanceof CellIdentityLte && (gen == Generation._4G || gen == Generation._5G
                                || gen == Generation.UNKNOWN)) {
                            populateLteIdentity(defaultTestResult, (CellIdentityLte) cid);
                        } else if (cid instanceof CellIdentityWcdma && (gen == Generation._3G
                                || gen == Generation.UNKNOWN)) {
                            populateWcdmaIdentity(defaultTestResult, (CellIdentityWcdma) cid);
                        } else if (cid instanceof CellIdentityGsm && (gen == Generation._2G
                                || gen == Generation.UNKNOWN)) {
                            populateGsmIdentity(defaultTestResult, (CellIdentityGsm) cid);
                        } else if (cid instanceof CellIdentityCdma && (gen == Generation.CDMA
                                || gen == Generation.UNKNOWN)) {
                            populateCdmaIdentity(defaultTestResult, (CellIdentityCdma) cid);
                        } else if (cid instanceof CellIdentityTdscdma && (gen == Generation.TD_SCDMA
                                || gen == Generation.UNKNOWN)) {
                            populateTdscdmaIdentity(defaultTestResult, (CellIdentityTdscdma) cid);
                        } else if (cid instanceof CellIdentityNr && (gen == Generation._5G
                                || gen == Generation.UNKNOWN)) {
                            populateNrIdentity(defaultTestResult, (CellIdentityNr) cid, li);
                        }
                        // A non-negative area code and cell id mean the registration identity was
                        // usable. The list is then searched only for the same cell to add its
                        // connection status, and the method returns here whether or not that cell
                        // is found. The sdk >= 28 test always holds on this path.
                        if (defaultTestResult.areaCode >= 0 && defaultTestResult.cellId >= 0L && sdk >= 28) {
                            if (allCellInfos != null && allCellInfos.size() > 0) {
                                try {
                                    // Find the cell matching the registered identity to read its connection status.
                                    for (CellInfo info : allCellInfos) {
                                        // Each cell type is compared only against a result of the
                                        // same generation, on the same id pair the identity
                                        // fillers wrote: CI and TAC for LTE, NCI and TAC for NR,
                                        // base station and network id for CDMA, and CID and LAC
                                        // otherwise.
                                        if (info instanceof CellInfoLte && defaultTestResult.networkType == Generation._4G) {
                                            long ci = ((CellInfoLte) info).getCellIdentity().getCi();
                                            int tac = ((CellInfoLte) info).getCellIdentity().getTac();
                                            if (defaultTestResult.cellId == ci && defaultTestResult.areaCode == tac) {
                                                // Refilling from the listed cell overwrites the
                                                // fields taken from the registration identity with
                                                // that cell's copy.
                                                populateLteIdentity(defaultTestResult, ((CellInfoLte) info).getCellIdentity());
                                                applyConnectionStatus(defaultTestResult, info);
                                                return defaultTestResult;
                                            }
                                        } else {
                                            int currentSdk = Build.VERSION.SDK_INT;
                                            if (currentSdk >= 29 && info instanceof CellInfoNr
                                                    && defaultTestResult.networkType == Generation._5G) {
                                                CellIdentityNr nrIdentity = (CellIdentityNr) ((CellInfoNr) info)
                                                        .getCellIdentity();
                                                long nci = nrIdentity.getNci();
                                                int tac = nrIdentity.getTac();
                                                if (defaultTestResult.cellId == nci && defaultTestResult.areaCode == tac) {
                                                    populateNrIdentity(defaultTestResult, nrIdentity, li);
                                                    applyConnectionStatus(defaultTestResult, info);
                                                    return defaultTestResult;
                                                }
                                            } else if (info instanceof CellInfoCdma
                                                    && defaultTestResult.networkType == Generation.CDMA) {
                                                long baseStationId = ((CellInfoCdma) info).getCellIdentity().getBasestationId();
                                                int cdmaNetworkId = ((CellInfoCdma) info).getCellIdentity().getNetworkId();
                                                if (defaultTestResult.cellId == baseStationId
                                                        && defaultTestResult.areaCode == cdmaNetworkId) {
                                                    populateCdmaIdentity(defaultTestResult, ((CellInfoCdma) info).getCellIdentity());
                                                    applyConnectionStatus(defaultTestResult, info);
                                                    return defaultTestResult;
                                                }
                                            } else if (currentSdk >= 29 && info instanceof CellInfoTdscdma
                                                    && defaultTestResult.networkType == Generation.TD_SCDMA) {
                                                long tdCid = ((CellInfoTdscdma) info).getCellIdentity().getCid();
                                                int lac = ((CellInfoTdscdma) info).getCellIdentity().getLac();
                                                if (defaultTestResult.cellId == tdCid && defaultTestResult.areaCode == lac) {
                                                    populateTdscdmaIdentity(defaultTestResult,
                                                            ((CellInfoTdscdma) info).getCellIdentity());
                                                    applyConnectionStatus(defaultTestResult, info);
                                                    return defaultTestResult;
                                                }
                                            } else if (info instanceof CellInfoGsm
                                                    && defaultTestResult.networkType == Generation._2G) {
                                                long gsmCid = ((CellInfoGsm) info).getCellIdentity().getCid();
                                                int lac = ((CellInfoGsm) info).getCellIdentity().getLac();
                                                if (defaultTestResult.cellId == gsmCid && defaultTestResult.areaCode == lac) {
                                                    populateGsmIdentity(defaultTestResult, ((CellInfoGsm) info).getCellIdentity());
                                                    applyConnectionStatus(defaultTestResult, info);
                                                    return defaultTestResult;
                                                }
                                            } else if (info instanceof CellInfoWcdma
                                                    && defaultTestResult.networkType == Generation._3G) {
                                                long wcdmaCid = ((CellInfoWcdma) info).getCellIdentity().getCid();
                                                int lac = ((CellInfoWcdma) info).getCellIdentity().getLac();
                                                if (defaultTestResult.cellId == wcdmaCid && defaultTestResult.areaCode == lac) {
                                                    populateWcdmaIdentity(defaultTestResult,
                                                            ((CellInfoWcdma) info).getCellIdentity());
                                                    applyConnectionStatus(defaultTestResult, info);
                                                    return defaultTestResult;
                                                }
                                            }
                                        }
                                    }
                                    return defaultTestResult;
                                } catch (Exception e) {
                                    Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation",
                                            "Exception in setCellConnectionStatus.", e);
                                    // An exception during the search marks the connection status
                                    // as ERROR but keeps the identity already written.
                                    defaultTestResult.connectionStatus = ConnectionStatus.ERROR.getValue();
                                }
                            }
                            return defaultTestResult;
                        }
                    }
                }
                if (allCellInfos != null && allCellInfos.size() > 0) {
                    // phoneCount below 2 means a single SIM: the first fitting registered cell is
                    // used directly.
                    if (phoneCount < 2) {
                        // applyConnectionStatus runs for every cell before the type checks. The
                        // status left at the end is therefore that of the cell the loop stopped
                        // on, or of the last cell when nothing stopped it.
                        for (CellInfo info : allCellInfos) {
                            applyConnectionStatus(defaultTestResult, info);
                            if (info instanceof CellInfoLte && info.isRegistered()) {
                                // An LTE cell is skipped when the generation excludes LTE, or when
                                // from API 28 its connection status is 2 (secondary serving).
                                // Under a 5G generation the loop keeps going after an LTE match,
                                // so a later registered NR cell can replace the identity.
                                if (gen != Generation._4G && gen != Generation._5G && gen != Generation.UNKNOWN
                                        || Build.VERSION.SDK_INT >= 28 && info.getCellConnectionStatus() == 2) {
                                    continue;
                                }
                                populateLteIdentity(defaultTestResult, ((CellInfoLte) info).getCellIdentity());
                                if (gen != Generation._5G) {
                                    break;
                                }
                            } else {
                                int currentSdk = Build.VERSION.SDK_INT;
                                if (info instanceof CellInfoWcdma && info.isRegistered()) {
                                    if (gen != Generation._3G && gen != Generation.UNKNOWN) {
                                        continue;
                                    }
                                    populateWcdmaIdentity(defaultTestResult, ((CellInfoWcdma) info).getCellIdentity());
                                    break;
                                }
                                if (info instanceof CellInfoGsm && info.isRegistered()) {
                                    if (gen != Generation._2G && gen != Generation.UNKNOWN) {
                                        continue;
                                    }
                                    populateGsmIdentity(defaultTestResult, ((CellInfoGsm) info).getCellIdentity());
                                    break;
                                }
                                if (info instanceof CellInfoCdma && info.isRegistered()) {
                                    if (gen != Generation.CDMA && gen != Generation.UNKNOWN) {
                                        continue;
                                    }
                                    populateCdmaIdentity(defaultTestResult, ((CellInfoCdma) info).getCellIdentity());
                                    break;
                                }
                                if (currentSdk > 28 && info instanceof CellInfoTdscdma && info.isRegistered()) {
                                    if (gen != Generation.TD_SCDMA && gen != Generation.UNKNOWN) {
                                        continue;
                                    }
                                    populateTdscdmaIdentity(defaultTestResult, ((CellInfoTdscdma) info).getCellIdentity());
                                    break;
                                }
                                // NR needs API 29, a 5G or unknown generation and a status other
                                // than 2. An NR identity over a 4G result with an unset NCI is
                                // skipped through isIncorrectNrSa.
                                if (currentSdk > 28 && info instanceof CellInfoNr && info.isRegistered()
                                        && (gen == Generation._5G || gen == Generation.UNKNOWN)
                                        && info.getCellConnectionStatus() != 2) {
                                    CellInfoNr nr = (CellInfoNr) info;
                                    if (isIncorrectNrSa(defaultTestResult, (CellIdentityNr) nr.getCellIdentity())) {
                                        continue;
                                    }
                                    populateNrIdentity(defaultTestResult, (CellIdentityNr) nr.getCellIdentity(), li);
                                    break;
                                }
                            }
                        }
                    } else {
                        // With two or more phones, each registered cell of exactly the expected
                        // generation becomes its own candidate. Unlike the single-SIM path, an
                        // UNKNOWN generation accepts no cell here.
                        ArrayList<TestResult> finalCellResultList = new ArrayList<>();
                        for (CellInfo info : allCellInfos) {
                            if (info instanceof CellInfoLte && info.isRegistered()
                                    && (gen == Generation._4G || gen == Generation._5G)) {
                                if (Build.VERSION.SDK_INT >= 28 && info.getCellConnectionStatus() == 2) {
                                    continue;
                                }
                                // Each candidate gets its own TestResult with the same network
                                // MCC, MNC and technology, so a filler writes only into that
                                // candidate.
                                TestResult tmpResult = new TestResult(defaultTestResult.networkMcc,
                                        defaultTestResult.networkMnc, defaultTestResult.networkInfo);
                                applyConnectionStatus(tmpResult, info);
                                populateLteIdentity(tmpResult, ((CellInfoLte) info).getCellIdentity());
                                finalCellResultList.add(tmpResult);
                                continue;
                            }
                            int currentSdk = Build.VERSION.SDK_INT;
                            if (info instanceof CellInfoWcdma && info.isRegistered() && gen == Generation._3G) {
                                TestResult tmpResult = new TestResult(defaultTestResult.networkMcc,
                                        defaultTestResult.networkMnc, defaultTestResult.networkInfo);
                                applyConnectionStatus(tmpResult, info);
                                populateWcdmaIdentity(tmpResult, ((CellInfoWcdma) info).getCellIdentity());
                                finalCellResultList.add(tmpResult);
                                continue;
                            }
                            if (info instanceof CellInfoGsm && info.isRegistered() && gen == Generation._2G) {
                                TestResult tmpResult = new TestResult(defaultTestResult.networkMcc,
                                        defaultTestResult.networkMnc, defaultTestResult.networkInfo);
                                applyConnectionStatus(tmpResult, info);
                                populateGsmIdentity(tmpResult, ((CellInfoGsm) info).getCellIdentity());
                                finalCellResultList.add(tmpResult);
                                continue;
                            }
                            if (info instanceof CellInfoCdma && info.isRegistered() && gen == Generation.CDMA) {
                                TestResult tmpResult = new TestResult(defaultTestResult.networkMcc,
                                        defaultTestResult.networkMnc, defaultTestResult.networkInfo);
                                applyConnectionStatus(tmpResult, info);
                                populateCdmaIdentity(tmpResult, ((CellInfoCdma) info).getCellIdentity());
                                finalCellResultList.add(tmpResult);
                                continue;
                            }
                            if (currentSdk > 28 && info instanceof CellInfoTdscdma && info.isRegistered()
                                    && gen == Generation.TD_SCDMA) {
                                TestResult tmpResult = new TestResult(defaultTestResult.networkMcc,
                                        defaultTestResult.networkMnc, defaultTestResult.networkInfo);
                                applyConnectionStatus(tmpResult, info);
                                populateTdscdmaIdentity(tmpResult, ((CellInfoTdscdma) info).getCellIdentity());
                                finalCellResultList.add(tmpResult);
                                continue;
                            }
                            if (currentSdk > 28 && info instanceof CellInfoNr && info.isRegistered()
                                    && gen == Generation._5G && info.getCellConnectionStatus() != 2) {
                                CellInfoNr nr = (CellInfoNr) info;
                                if (isIncorrectNrSa(defaultTestResult, (CellIdentityNr) nr.getCellIdentity())) {
                                    continue;
                                }
                                TestResult tmpResult = new TestResult(defaultTestResult.networkMcc,
                                        defaultTestResult.networkMnc, defaultTestResult.networkInfo);
                                applyConnectionStatus(tmpResult, info);
                                populateNrIdentity(tmpResult, (CellIdentityNr) nr.getCellIdentity(), li);
                                finalCellResultList.add(tmpResult);
                            }
                        }
                        // A single candidate, or SIM slot 0, takes the first candidate. Slot 1 on
                        // a two-phone device takes the second. Any other slot takes the first
                        // candidate whose network MCC/MNC equals its cell MCC/MNC, and keeps the
                        // seed when none does. Example: three candidates, slot 1 and phoneCount 2
                        // select the second.
                        if (finalCellResultList.size() != 0) {
                            if (finalCellResultList.size() == 1) {
                                defaultTestResult = finalCellResultList.get(0);
                            } else if (simSlot == 0) {
                                defaultTestResult = finalCellResultList.get(0);
                            } else if (phoneCount != 2 || simSlot != 1) {
                                // Prefer the cell whose operator matches the SIM operator.
                                for (TestResult candidate : finalCellResultList) {
                                    if (candidate.networkMcc.equals(candidate.mcc)
                                            && candidate.networkMnc.equals(candidate.mnc)) {
                                        defaultTestResult = candidate;
                                        break;
                                    }
                                }
                            } else {
                                defaultTestResult = finalCellResultList.get(1);
                            }
                        }
                    }
                    DefaultMarker listMarker = Defaults.marker;
                    // When the list search left both area code and cell id invalid, the result is
                    // returned at once. The legacy fallback below then runs only for a null or
                    // empty list, or when just one id is invalid.
                    if (defaultTestResult.areaCode == -32768 && defaultTestResult.cellId == -32768) {
                        return defaultTestResult;
                    }
                }
                // A CID of 0 with a valid area code is refreshed from GsmCellLocation. The LAC
                // there must equal areaCode, otherwise the CID is marked invalid.
                if (defaultTestResult.areaCode >= 0 && defaultTestResult.cellId == 0L) {
                    try {
                        CellLocation cl = manager.getCellLocation();
                        if (cl instanceof GsmCellLocation) {
                            if (((GsmCellLocation) cl).getLac() == defaultTestResult.areaCode) {
                                defaultTestResult.setCellId(((GsmCellLocation) cl).getCid());
                            } else {
                                defaultTestResult.setCellId(-32768);
                            }
                        }
                    } catch (Exception e) {
                        ErrorLog.log(e, new StringBuilder("TelephonyManager.getCellLocation failure: "),
                                LogLevel.WARNING.level, "TUConnectionInformation", e);
                        DefaultMarker errorMarker = Defaults.marker;
                        defaultTestResult.setCellId(-32768);
                    }
                    return defaultTestResult;
                }
                // Multi-SIM results stop here, because the legacy CellLocation below is phone-wide
                // and is only used with one phone.
                if (phoneCount > 1) {
                    return defaultTestResult;
                }
                // The legacy path runs below API 21 or on a 2G technology, and only when there was
                // no list or an id is still invalid.
                if ((Build.VERSION.SDK_INT < 21 || Generation.fromRadioTechnology(netInfo) == Generation._2G)
                        && (allCellInfos == null || defaultTestResult.areaCode == -32768
                        || defaultTestResult.cellId == -32768)) {
                    try {
                        // An invalid seed MNC resets both codes, so the pair is reported as
                        // invalid together.
                        if (Integer.parseInt(defaultTestResult.mnc) < 0) {
                            defaultTestResult.setMcc("-32768");
                            defaultTestResult.setMnc("-32768");
                        }
                        CellLocation cellLocation = manager.getCellLocation();
                        if (cellLocation instanceof GsmCellLocation) {
                            defaultTestResult.setAreaCode(((GsmCellLocation) cellLocation).getLac());
                            defaultTestResult.setCellId(((GsmCellLocation) cellLocation).getCid());
                            if (gen == Generation._4G) {
                                defaultTestResult.setPci(-32768);
                            } else if (gen == Generation._3G) {
                                defaultTestResult.setPsc(((GsmCellLocation) cellLocation).getPsc());
                            }
                            // A GsmCellLocation does not tell the generation, so the result
                            // becomes UNKNOWN and a 4G PCI is cleared.
                            defaultTestResult.networkType = Generation.UNKNOWN;
                        } else if (cellLocation instanceof CdmaCellLocation) {
                            // A CDMA location gives the network id as area code and the base
                            // station id as cell id, the same slots populateCdmaIdentity uses.
                            defaultTestResult.setAreaCode(((CdmaCellLocation) cellLocation).getNetworkId());
                            defaultTestResult.setCellId(((CdmaCellLocation) cellLocation).getBaseStationId());
                            defaultTestResult.networkType = Generation.CDMA;
                        }
                    } catch (Exception e) {
                        ErrorLog.log(e, new StringBuilder("TelephonyManager.getCellLocation failure: "),
                                LogLevel.INFO.level, "TUConnectionInformation", e);
                    }
                    // A not-collected seed MCC with a valid MNC is the shape getNetworkMccMnc
                    // produces on its CDMA path, so the result is set to CDMA.
                    int mccValue = Integer.parseInt(mcc);
                    DefaultMarker mccMarker = Defaults.marker;
                    if (mccValue == -16384 && Integer.parseInt(mnc) >= 0) {
                        Generation current = defaultTestResult.networkType;
                        Generation cdma = Generation.CDMA;
                        if (current != cdma) {
                            defaultTestResult.networkType = cdma;
                        }
                    }
                }
            }
        }
        return defaultTestResult;
    }

    /**
     * From API 29, returns the SIM-specific carrier-id name of a ready SIM. A null manager, a SIM
     * that is not ready or a null name gives the invalid marker. Below API 29 it is not collected.
     */
    public static String getSimCarrierIdName(TelephonyManager tm) {
        if (Build.VERSION.SDK_INT >= 29) {
            String name = "-32768";
            if (tm == null) {
                DefaultMarker marker = Defaults.marker;
                return "-32768";
            }
            CharSequence carrierName = null;
            if (tm.getSimState() == 5) {
                carrierName = tm.getSimSpecificCarrierIdName();
            }
            if (carrierName != null) {
                name = carrierName.toString();
            } else {
                DefaultMarker marker = Defaults.marker;
            }
            return name;
        }
        DefaultMarker marker = Defaults.marker;
        return "-16384";
    }

    /**
     * Decides whether a connection-details report is due and, if so, builds it and queues it when
     * it is valid. A report needs a last known location within the Config age, accuracy and
     * availability limits, and enough time since the last report of the same kind. Wi-Fi and
     * mobile each have their own foreground and background intervals. Returns the reporter it
     * built, valid or not, or null when none was due or that kind is disabled.
     */
    public static ConnDetailsReporter createDetailsReporter(Context context, ConnectionReport report, boolean isWifi,
            boolean reportOption, long now) {
        boolean hasLocation = GoogleLocationService.hasLastLocation();
        boolean reportDue = false;
        if (hasLocation) {
            boolean receiverRegistered = LocationManager.receiverRegistered;
            // A limit of 0 turns off the age or accuracy check. The location is rejected when any
            // enabled check fails, and when availability is required the status must be exactly 1.
            boolean locationRejected = Config.getInstance().locationMaxAgeSec != 0
                    && Config.getInstance().locationMaxAgeSec < GoogleLocationService.getLastLocationAgeSeconds()
                    || Config.getInstance().locationMaxAccuracy != 0
                    && Config.getInstance().locationMaxAccuracy < GoogleLocationService.lastAccuracy
                    || Config.getInstance().requireAvailableLocation && GoogleLocationService.getAvailabilityStatus() != 1;
            // Example: a last mobile report at 1000 ms, a foreground interval of 600000 ms and now
            // at 700000 ms give 601000 < 700000, so a report is due; with now at 500000 ms it
            // would not be.
            if (!locationRejected && (!isWifi
                    ? ConnDetailsReporter.getLastReportTime(context, isWifi)
                    + (ForegroundTracker.state == ForegroundState.FOREGROUND.getValue()
                    ? Config.getInstance().mobileForegroundIntervalMs
                    : Config.getInstance().mobileBackgroundIntervalMs) < now
                    : ConnDetailsReporter.getLastReportTime(context, isWifi)
                    + (ForegroundTracker.state == ForegroundState.FOREGROUND.getValue()
                    ? Config.getInstance().wifiForegroundIntervalMs
                    : Config.getInstance().wifiBackgroundIntervalMs) < now)) {
                reportDue = true;
            }
        }
        ConnDetailsReporter reporter = null;
        if (reportDue && Config.getInstance().wifiReportEnabled && isWifi) {
            // The Wi-Fi reporter takes its name and address from report.operatorName and
            // report.carrier.
            String wifiName = report.operatorName;
            String wifiAddress = report.carrier;
            reporter = new ConnDetailsReporter(context, true, reportOption, now);
            reporter.wifiName = wifiName;
            reporter.wifiAddress = wifiAddress;
            // An invalid reporter is returned without being queued, so callers must check valid
            // themselves.
            if (!reporter.valid) {
                return reporter;
            }
            RequestQueue.enqueue(reporter, "_CR_WIFI");
            Logging.logToSink(LogLevel.INFO.level, "TUConnectionInformation",
                    "Adding ConnectionDetailsReporterTagWiFi to queue.", null);
        } else if (reportDue && Config.getInstance().mobileReportEnabled && !isWifi) {
            // The mobile reporter copies the cell id, area code, network MCC and MNC, technology
            // and operator name from the report fields read here.
            long cellIdentifier = report.endTime;
            int areaCode = report.signalLevel;
            String networkMcc = report.serverAddress;
            String networkMnc = report.serverHost;
            int technology = report.networkType;
            String operatorName = report.label;
            reporter = new ConnDetailsReporter(context, false, reportOption, now);
            reporter.cellIdentifier = cellIdentifier;
            reporter.areaCode = areaCode;
            reporter.networkMcc = networkMcc;
            reporter.networkMnc = networkMnc;
            reporter.technology = technology;
            reporter.operatorName = operatorName;
            if (!reporter.valid) {
                return reporter;
            }
            RequestQueue.enqueue(reporter, "_CR_MOBILE");
            Logging.logToSink(LogLevel.INFO.level, "TUConnectionInformation",
                    "Adding ConnectionDetailsReporterTagMobile to queue.", null);
        }
        return reporter;
    }

    /**
     * Returns the BSSID only when Wi-Fi is the active connection, Wi-Fi info collection is on and
     * hasWifiInfoPermission allows it; otherwise it is not collected. A null or placeholder BSSID
     * gives the invalid marker.
     */
    public static String getWifiBssid(Context context, WifiInfo wifiInfo) {
        if (isWifiConnected(context, false) && NetworkUtils.wifiInfoEnabled && hasWifiInfoPermission(context)) {
            String bssid = wifiInfo.getBSSID();
            // 02:00:00:00:00:00 is the placeholder returned when the real BSSID is hidden.
            if (bssid != null && !"02:00:00:00:00:00".equalsIgnoreCase(bssid)) {
                return bssid;
            }
            DefaultMarker marker = Defaults.marker;
            return "-32768";
        }
        DefaultMarker marker = Defaults.marker;
        return "-16384";
    }

    /**
     * Asks TelephonyManager whether a data connection is allowed, but only on API 31 and later
     * with the phone-state permission or NetworkUtils.dataQueryAllowed set. Otherwise the result
     * is NOT_PERFORMED, and an exception gives ERROR.
     */
    @SuppressLint({"MissingPermission"})
    public static int getMobileDataAllowed(Context context, TelephonyManager tm) {
        if (context == null) {
            Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation",
                    "Null Context passed to getMobileDataAllowed", null);
            return DataAllowedState.NOT_PERFORMED.getValue();
        }
        if (Build.VERSION.SDK_INT > 30 && (NetworkUtils.hasPhoneStatePermission(context) || NetworkUtils.dataQueryAllowed)) {
            try {
                return tm.isDataConnectionAllowed() ? DataAllowedState.ALLOWED.getValue()
                        : DataAllowedState.NOT_ALLOWED.getValue();
            } catch (Exception e) {
                Logging.logException("TUConnectionInformation", e, "getMobileDataAllowed");
                return DataAllowedState.ERROR.getValue();
            }
        }
        return DataAllowedState.NOT_PERFORMED.getValue();
    }

    /**
     * Returns the network operator name for the SIM in sd. The subscription id comes from sd, or
     * from API 24 from the SIM manager's data subscription, and a known id is looked up by
     * reflection. Without one, older releases read the gsm.operator.alpha system properties and
     * pick the entry for sd's slot. An empty or missing name gives the invalid marker.
     */
    public static String getOperatorName(Context ctx, TelephonyManager tm, SimDetails sd) {
        int subId;
        if (sd.hasSubscriptionId) {
            subId = sd.subscriptionId;
        } else if (Build.VERSION.SDK_INT > 23) {
            subId = SdkPrefs.getSimManager(ctx).dataSubId;
        } else {
            // Before API 24, when the SIM manager reports the newer API and data and voice use the
            // same phone, the phone-wide operator name is used instead.
            if (SdkPrefs.getSimManager(ctx).isNewApi) {
                SimManager phoneConfig = SdkPrefs.getSimManager(ctx);
                if (phoneConfig.dataPhoneId == phoneConfig.voicePhoneId) {
                    return getOperatorNameFallback(tm);
                }
            }
            subId = -1;
        }
        String name = "-32768";
        // A subscription id of -1, whether set above or read from the SIM manager, selects the
        // system-property path.
        if (subId == -1) {
            boolean isMultiOp = PhoneProperties.isMultiOperatorSupported();
            int slot = sd.slotIndex;
            DefaultMarker marker = Defaults.marker;
            String operatorName;
            if (slot < 0) {
                operatorName = "-32768";
            } else {
                String secondaryName = "-32768";
                String primaryName;
                Exception failure = null;
                String[] parts = null;
                try {
                    // On multi-operator devices the property can hold both names as "OpA,OpB", and
                    // a split into exactly two parts makes the first part the primary name.
                    primaryName = PhoneProperties.getSystemProperty("gsm.operator.alpha");
                    if (isMultiOp && primaryName.contains(",")) {
                        parts = primaryName.split(",");
                        if (parts.length == 2) {
                            primaryName = parts[0];
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                    primaryName = "-32768";
                }
                // A failure in an earlier step skips the later steps and leaves the names as they
                // stood, usually the invalid marker.
                if (failure == null) {
                    try {
                        // The secondary name is the second part of a two-part value, and a split
                        // into any other count makes both names invalid. Without a split it comes
                        // from gsm.operator.alpha.2 on multi-operator devices and from
                        // gsm.operator.alpha2 otherwise.
                        if (parts != null) {
                            if (parts.length == 2) {
                                secondaryName = parts[1];
                            } else {
                                secondaryName = "-32768";
                                primaryName = "-32768";
                            }
                        } else if (isMultiOp) {
                            secondaryName = PhoneProperties.getSystemProperty("gsm.operator.alpha.2");
                        } else {
                            secondaryName = PhoneProperties.getSystemProperty("gsm.operator.alpha" + String.valueOf(2));
                        }
                    } catch (Exception e) {
                        failure = e;
                        secondaryName = "-32768";
                    }
                }
                if (failure == null) {
                    try {
                        if (primaryName.equals("")) {
                            primaryName = "-32768";
                        }
                        if (secondaryName.equals("")) {
                            secondaryName = "-32768";
                        }
                    } catch (Exception e) {
                        failure = e;
                    }
                }
                if (failure != null) {
                    Logging.logToSink(LogLevel.INFO.level, "TUPhoneProperty", "Exception in get properties #3", failure);
                }
                // Slot 0 takes the primary name and any other non-negative slot the secondary one.
                // Example: "OpA,OpB" on a multi-operator device gives "OpA" for slot 0 and "OpB"
                // for slot 1.
                if (slot == 0) {
                    secondaryName = primaryName;
                }
                operatorName = secondaryName;
            }
            if (operatorName.equals("")) {
                DefaultMarker emptyMarker = Defaults.marker;
            } else {
                name = operatorName;
            }
            return name;
        }
        String operatorName = SimDetails.invokeStringMethod(tm, "getNetworkOperatorName", subId);
        if (operatorName != null && !operatorName.equals("")) {
            name = operatorName;
        } else {
            DefaultMarker marker = Defaults.marker;
        }
        return name;
    }

    /**
     * Lists, as a comma-joined array of DataDisabledReason values, each reason for which
     * TelephonyManager reports data disabled. It uses the same API 31 and permission gate as
     * getMobileDataAllowed; otherwise, or on any error, the result is "[]".
     */
    @SuppressLint({"MissingPermission"})
    public static String getMobileDataDisabledReasons(Context context, TelephonyManager tm) {
        if (context == null) {
            Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation",
                    "Null Context passed to getMobileDataEnabledReasons", null);
            DefaultMarker marker = Defaults.marker;
            return "[]";
        }
        if (Build.VERSION.SDK_INT > 30 && (NetworkUtils.hasPhoneStatePermission(context) || NetworkUtils.dataQueryAllowed)) {
            try {
                StringBuilder builder = new StringBuilder("[");
                // The separator starts empty, so the first value has no leading comma. Example:
                // two disabled reasons give "[x,y]" with their values, none gives "[]".
                String separator = "";
                for (DataDisabledReason reason : DataDisabledReason.values()) {
                    if (!tm.isDataEnabledForReason(reason.getReasonCode())) {
                        builder.append(separator);
                        builder.append(reason.getValue());
                        separator = ",";
                    }
                }
                return builder.append("]").toString();
            } catch (Exception e) {
                Logging.logException("TUConnectionInformation", e, "getMobileDataDisabledReasons");
                DefaultMarker marker = Defaults.marker;
                return "[]";
            }
        }
        DefaultMarker marker = Defaults.marker;
        return "[]";
    }

    /**
     * Encodes a scan result's information elements as JSON when API 30 and Config.wifiScanDetails
     * allow it, and returns "[]" otherwise. The element count is capped by maxInfoElements when
     * that is positive, and each element's bytes by maxInfoElementBytes, where a value below 1
     * means no cap. An element that fails is logged and skipped.
     */
    public static String getWifiInfoElements(ScanResult result) {
        if (Build.VERSION.SDK_INT >= 30 && Config.getInstance().wifiScanDetails) {
            ArrayList entries = new ArrayList();
            int count = result.getInformationElements().size();
            int maxElements = Config.getInstance().maxInfoElements;
            // Example: 12 elements with maxInfoElements 5 keep the first five; maxInfoElements 0
            // keeps all twelve.
            if (maxElements > 0 && maxElements < count) {
                count = maxElements;
            }
            int maxBytes = Config.getInstance().maxInfoElementBytes;
            if (maxBytes < 1) {
                maxBytes = Integer.MAX_VALUE;
            }
            for (int index = 0; index < count; index++) {
                ScanResult.InformationElement element = result.getInformationElements().get(index);
                try {
                    byte[] bytes = new byte[Math.min(maxBytes, element.getBytes().remaining())];
                    element.getBytes().get(bytes);
                    // Base64 flag 0 is DEFAULT, which ends the text with a line break, and trim
                    // removes it.
                    entries.add(new WifiVisibilityTable.ScanEntry(element.getId(), element.getIdExt(),
                            Base64.encodeToString(bytes, 0).trim()));
                } catch (Exception e) {
                    ErrorLog.log(e, new StringBuilder("Exception decoding information element bytes "),
                            LogLevel.WARNING.level, "TUConnectionInformation", e);
                }
            }
            return NetworkUtils.toJsonList(entries);
        }
        DefaultMarker marker = Defaults.marker;
        return "[]";
    }

    /**
     * Picks an NR cell from the list, registered or not: the first whose "mcc|mnc" equals
     * Config.nrOperatorKey, otherwise the first NR cell, otherwise null. Example: with key
     * "001|01", an NR cell reporting MCC 001 and MNC 01 is chosen even when another NR cell comes
     * earlier in the list.
     */
    @SuppressLint({"NewApi"})
    public static CellInfoNr findNrCellInfo(List<CellInfo> cellInfoList) {
        CellInfoNr firstNr = null;
        if (cellInfoList != null && !cellInfoList.isEmpty()) {
            for (CellInfo info : cellInfoList) {
                if (info instanceof CellInfoNr) {
                    CellInfoNr nr = (CellInfoNr) info;
                    if (firstNr == null) {
                        firstNr = nr;
                    }
                    CellIdentityNr identity = (CellIdentityNr) nr.getCellIdentity();
                    if ((identity.getMccString() + "|" + identity.getMncString()).equals(Config.nrOperatorKey)) {
                        return nr;
                    }
                }
            }
            return firstNr;
        }
        return firstNr;
    }

    /**
     * Returns the phone-wide network operator name, or the invalid marker for a null manager or an
     * empty name.
     */
    public static String getOperatorNameFallback(TelephonyManager tm) {
        if (tm == null) {
            DefaultMarker marker = Defaults.marker;
            return "-32768";
        }
        String networkOperator = tm.getNetworkOperatorName();
        if (networkOperator.equals("")) {
            DefaultMarker marker = Defaults.marker;
            return "-32768";
        }
        return networkOperator;
    }

    /**
     * True when the active network is connected and of type 1 (Wi-Fi), or of type 9 (ethernet)
     * when includeEthernet is set; any failure gives false.
     */
    @SuppressLint({"MissingPermission"})
    public static boolean isWifiConnected(Context context, boolean includeEthernet) {
        boolean connected = false;
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService("connectivity");
            if (connMngr == null) {
                return false;
            }
            NetworkInfo info = connMngr.getActiveNetworkInfo();
            if (info != null && (info.getType() == 1 || includeEthernet && info.getType() == 9) && info.isConnected()) {
                connected = true;
            }
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Error recognize if on WIFI connection: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
        }
        return connected;
    }

    /**
     * Returns GID1 of a ready SIM when collection is enabled. Disabled collection, or a SIM that
     * is not ready, gives the not-collected marker; a null manager or a null GID1 gives the
     * invalid marker.
     */
    @SuppressLint({"MissingPermission"})
    public static String getGroupIdLevel1(TelephonyManager tm, boolean enabled) {
        DefaultMarker marker = Defaults.marker;
        String groupId = "-16384";
        if (enabled) {
            String invalid = "-32768";
            if (tm == null) {
                return "-32768";
            }
            if (tm.getSimState() == 5) {
                groupId = tm.getGroupIdLevel1();
            }
            return groupId != null ? groupId : invalid;
        }
        return "-16384";
    }

    /**
     * Turns the cell list into at most ten CellRecords, in list order, for the neighbour report.
     * Config can limit it to registered cells, isFilteredCell drops unusable ones, and each type
     * copies its identity and signal values with its own range checks, writing the invalid marker
     * for values out of range. A null or empty list gives null rather than an empty list.
     */
    public static List getCellInfoList(Context context, RadioTechnology netInfo, TelephonyManager tm, List allCellInfos) {
        if (allCellInfos != null && !allCellInfos.isEmpty()) {
            ArrayList<CellRecord> cellRecords = new ArrayList<>();
            // The CDMA flag comes from the serving technology, not from each cell, and removes the
            // MCC check in isFilteredCell for every cell in this call.
            boolean isCdmaTech = isCdmaTechnology(netInfo);
            for (CellInfo current : (List<CellInfo>) allCellInfos) {
                if (Config.getInstance().registeredCellsOnly && !current.isRegistered()) {
                    continue;
                }
                if (current instanceof CellInfoLte) {
                    int sdk = Build.VERSION.SDK_INT;
                    String mcc;
                    String mnc;
                    CellInfoLte lte = (CellInfoLte) current;
                    if (sdk > 27) {
                        mcc = lte.getCellIdentity().getMccString();
                        mnc = lte.getCellIdentity().getMncString();
                    } else {
                        mcc = String.valueOf(lte.getCellIdentity().getMcc());
                        mnc = String.valueOf(lte.getCellIdentity().getMnc());
                    }
                    long ci = lte.getCellIdentity().getCi();
                    int tac = lte.getCellIdentity().getTac();
                    Generation generation = Generation._4G;
                    if (isFilteredCell(isCdmaTech, mcc, mnc, ci, tac, generation)) {
                        continue;
                    }
                    // The registered flag is stored as 1 or 0.
                    CellRecord record = new CellRecord(generation, ci, tac, mcc, mnc, current.isRegistered() ? 1 : 0);
                    int pci = lte.getCellIdentity().getPci();
                    // Integer.MAX_VALUE is the platform's unavailable value; the PCI and the
                    // bandwidth map it to the invalid marker.
                    if (pci == Integer.MAX_VALUE) {
                        DefaultMarker marker = Defaults.marker;
                        pci = -32768;
                    }
                    record.pci = pci;
                    if (sdk > 27) {
                        int bandwidth = lte.getCellIdentity().getBandwidth();
                        if (bandwidth == Integer.MAX_VALUE) {
                            DefaultMarker marker = Defaults.marker;
                            bandwidth = -32768;
                        }
                        record.bandwidth = bandwidth;
                    }
                    applyCellConnectionStatus(record, current);
                    if (sdk > 23) {
                        record.setArfcn(lte.getCellIdentity().getEarfcn());
                    }
                    if (sdk > 29) {
                        record.bandsJson = NetworkUtils.formatBands(lte.getCellIdentity().getBands());
                        record.setAdditionalPlmns(lte.getCellIdentity().getAdditionalPlmns());
                        ClosedSubscriberGroupInfo csgInfo = lte.getCellIdentity().getClosedSubscriberGroupInfo();
                        if (csgInfo != null) {
                            record.setCsgIdentity(csgInfo.getCsgIdentity());
                            record.setCsgIndicator(csgInfo.getCsgIndicator());
                            record.setHomeNodebName(csgInfo.getHomeNodebName());
                        }
                    }
                    CellSignalStrengthLte strength = lte.getCellSignalStrength();
                    // From API 29 the dBm value written here is replaced by getRssi, so
                    // setSignalStrength holds the RSSI on newer releases.
                    record.setSignalStrength(strength.getDbm());
                    record.setAsuLevel(strength.getAsuLevel());
                    record.setLevel(strength.getLevel());
                    record.setTimingAdvance(strength.getTimingAdvance());
                    // CQI, RSRP, RSRQ and RSSNR need API 26, and each one that fails its check
                    // becomes invalid.
                    if (sdk > 25) {
                        int cqi = strength.getCqi();
                        if (!SignalValues.isValidCqi(cqi)) {
                            DefaultMarker marker = Defaults.marker;
                            cqi = -32768;
                        }
                        record.cqi = cqi;
                        int rsrp = strength.getRsrp();
                        if (!SignalValues.isValidRsrp(rsrp)) {
                            DefaultMarker marker = Defaults.marker;
                            rsrp = -32768;
                        }
                        record.rsrp = rsrp;
                        int rsrq = strength.getRsrq();
                        if (!SignalValues.isValidRsrq(rsrq)) {
                            DefaultMarker marker = Defaults.marker;
                            rsrq = -32768;
                        }
                        record.rsrq = rsrq;
                        int rssnr = strength.getRssnr();
                        // RSSNR is not trusted on Exynos hardware.
                        if (!Build.HARDWARE.toLowerCase().contains("exynos")) {
                            // RSSNR must lie within -200..300. Example: 150 is kept, 400 becomes
                            // invalid.
                            if (rssnr < -200 || rssnr > 300) {
                                DefaultMarker marker = Defaults.marker;
                                rssnr = -32768;
                            }
                            record.rssnr = rssnr;
                        } else {
                            DefaultMarker marker = Defaults.marker;
                            record.rssnr = -32768;
                        }
                    }
                    if (sdk > 28) {
                        record.setSignalStrength(strength.getRssi());
                    }
                    if (sdk > 30) {
                        record.cqiTableIndex = NetworkUtils.normalizeCqiIndex(strength.getCqiTableIndex());
                    }
                    cellRecords.add(record);
                } else {
                    int sdk = Build.VERSION.SDK_INT;
                    if (current instanceof CellInfoWcdma) {
                        CellInfoWcdma wcdma = (CellInfoWcdma) current;
                        String mcc;
                        String mnc;
                        if (sdk > 27) {
                            mcc = wcdma.getCellIdentity().getMccString();
                            mnc = wcdma.getCellIdentity().getMncString();
                        } else {
                            mcc = String.valueOf(wcdma.getCellIdentity().getMcc());
                            mnc = String.valueOf(wcdma.getCellIdentity().getMnc());
                        }
                        long cid = wcdma.getCellIdentity().getCid();
                        int lac = wcdma.getCellIdentity().getLac();
                        Generation generation = Generation._3G;
                        if (isFilteredCell(isCdmaTech, mcc, mnc, cid, lac, generation)) {
                            continue;
                        }
                        CellRecord record = new CellRecord(generation, cid, lac, mcc, mnc, current.isRegistered() ? 1 : 0);
                        int psc = wcdma.getCellIdentity().getPsc();
                        // The PSC must lie within 0..511.
                        if (psc < 0 || psc > 511) {
                            DefaultMarker marker = Defaults.marker;
                            psc = -32768;
                        }
                        record.psc = psc;
                        if (sdk > 23) {
                            record.setArfcn(wcdma.getCellIdentity().getUarfcn());
                        }
                        applyCellConnectionStatus(record, current);
                        if (sdk > 29) {
                            record.setAdditionalPlmns(wcdma.getCellIdentity().getAdditionalPlmns());
                            ClosedSubscriberGroupInfo csgInfo = wcdma.getCellIdentity().getClosedSubscriberGroupInfo();
                            if (csgInfo != null) {
                                record.setCsgIdentity(csgInfo.getCsgIdentity());
                                record.setCsgIndicator(csgInfo.getCsgIndicator());
                                record.setHomeNodebName(csgInfo.getHomeNodebName());
                            }
                        }
                        CellSignalStrengthWcdma strength = wcdma.getCellSignalStrength();
                        record.setSignalStrength(getWcdmaRssi(strength));
                        int ecNo = getWcdmaEcNo(strength);
                        // Ec/No must lie within -24..1. Example: -10 is kept and -30 becomes
                        // invalid; the not-collected marker from getWcdmaEcNo also fails and
                        // becomes invalid.
                        if (ecNo < -24 || ecNo > 1) {
                            DefaultMarker marker = Defaults.marker;
                            ecNo = -32768;
                        }
                        record.ecNo = ecNo;
                        // The RSCP from getWcdmaRscp is passed to the setter without a range check
                        // here.
                        record.setRscp(getWcdmaRscp(strength));
                        record.setAsuLevel(strength.getAsuLevel());
                        record.setLevel(strength.getLevel());
                        cellRecords.add(record);
                    } else if (current instanceof CellInfoGsm) {
                        CellInfoGsm gsm = (CellInfoGsm) current;
                        String mcc;
                        String mnc;
                        if (sdk > 27) {
                            mcc = gsm.getCellIdentity().getMccString();
                            mnc = gsm.getCellIdentity().getMncString();
                        } else {
                            mcc = String.valueOf(gsm.getCellIdentity().getMcc());
                            mnc = String.valueOf(gsm.getCellIdentity().getMnc());
                        }
                        long cid = gsm.getCellIdentity().getCid();
                        int lac = gsm.getCellIdentity().getLac();
                        Generation generation = Generation._2G;
                        if (isFilteredCell(isCdmaTech, mcc, mnc, cid, lac, generation)) {
                            continue;
                        }
                        CellRecord record = new CellRecord(generation, cid, lac, mcc, mnc, current.isRegistered() ? 1 : 0);
                        if (sdk > 23) {
                            record.setArfcn(gsm.getCellIdentity().getArfcn());
                            // The BSIC must lie within 0..63.
                            int bsic = gsm.getCellIdentity().getBsic();
                            if (bsic < 0 || bsic > 63) {
                                DefaultMarker marker = Defaults.marker;
                                bsic = -32768;
                            }
                            record.bsic = bsic;
                        }
                        applyCellConnectionStatus(record, current);
                        if (sdk > 29) {
                            record.setAdditionalPlmns(gsm.getCellIdentity().getAdditionalPlmns());
                        }
                        CellSignalStrengthGsm strength = gsm.getCellSignalStrength();
                        record.setSignalStrength(strength.getDbm());
                        record.setAsuLevel(strength.getAsuLevel());
                        record.setLevel(strength.getLevel());
                        // The bit error rate needs API 29 and the timing advance API 26.
                        if (sdk > 28) {
                            int bitErrorRate = strength.getBitErrorRate();
                            if (!isValidBitErrorRate(bitErrorRate)) {
                                DefaultMarker marker = Defaults.marker;
                                bitErrorRate = -32768;
                            }
                            record.bitErrorRate = bitErrorRate;
                        }
                        if (sdk > 25) {
                            record.setTimingAdvance(strength.getTimingAdvance());
                        }
                        cellRecords.add(record);
                    } else if (current instanceof CellInfoCdma) {
                        DefaultMarker marker = Defaults.marker;
                        CellInfoCdma cdma = (CellInfoCdma) current;
                        String systemId = String.valueOf(cdma.getCellIdentity().getSystemId());
                        long baseStationId = cdma.getCellIdentity().getBasestationId();
                        int cdmaNetworkId = cdma.getCellIdentity().getNetworkId();
                        // CDMA cells need the manager to read the current radio type, so without
                        // one they are skipped entirely.
                        if (tm == null) {
                            continue;
                        }
                        Generation generation = Generation.CDMA;
                        // CDMA passes the not-collected MCC and the system id as MNC to
                        // isFilteredCell. A cell whose base station, network and system ids are
                        // all 0 is dropped as well.
                        if (isFilteredCell(isCdmaTech, "-16384", systemId, baseStationId, cdmaNetworkId, generation)
                                || baseStationId == 0L && cdmaNetworkId == 0 && cdma.getCellIdentity().getSystemId() == 0) {
                            continue;
                        }
                        CellRecord record = new CellRecord(generation, baseStationId, cdmaNetworkId, "-16384", systemId,
                                current.isRegistered() ? 1 : 0);
                        CellSignalStrengthCdma strength = cdma.getCellSignalStrength();
                        record.setSignalStrength(strength.getDbm());
                        record.setAsuLevel(strength.getAsuLevel());
                        record.setLevel(strength.getLevel());
                        // The EVDO choice depends on the serving radio type, so every CDMA cell in
                        // one call reads the same kind of Ec/Io.
                        RadioTechnology technology = RadioTechnology.fromCode(getRadioNetworkType(context, tm));
                        boolean isEvdo = technology == RadioTechnology.EVDO0 || technology == RadioTechnology.EVDOA
                                || technology == RadioTechnology.EVDOB;
                        if (isEvdo) {
                            int evdoSnr = strength.getEvdoSnr();
                            // The EVDO SNR is stored only within 0..8; otherwise the record keeps
                            // its default.
                            if (evdoSnr >= 0 && evdoSnr <= 8) {
                                record.evdoSnr = evdoSnr;
                            }
                        }
                        int ecio = isEvdo ? strength.getEvdoEcio() : strength.getCdmaEcio();
                        if (ecio == Integer.MAX_VALUE) {
                            ecio = -32768;
                        }
                        record.ecio = ecio;
                        applyCellConnectionStatus(record, current);
                        cellRecords.add(record);
                    } else if (sdk > 28 && current instanceof CellInfoTdscdma) {
                        CellInfoTdscdma tdscdma = (CellInfoTdscdma) current;
                        String mcc = tdscdma.getCellIdentity().getMccString();
                        String mnc = tdscdma.getCellIdentity().getMncString();
                        long cid = tdscdma.getCellIdentity().getCid();
                        int lac = tdscdma.getCellIdentity().getLac();
                        Generation generation = Generation.TD_SCDMA;
                        if (isFilteredCell(isCdmaTech, mcc, mnc, cid, lac, generation)) {
                            continue;
                        }
                        CellRecord record = new CellRecord(generation, cid, lac, mcc, mnc, current.isRegistered() ? 1 : 0);
                        int cpid = tdscdma.getCellIdentity().getCpid();
                        if (cpid < 0 || cpid > 127) {
                            DefaultMarker marker = Defaults.marker;
                            cpid = -32768;
                        }
                        record.cpid = cpid;
                        record.setArfcn(tdscdma.getCellIdentity().getUarfcn());
                        applyCellConnectionStatus(record, current);
                        if (sdk > 29) {
                            record.setAdditionalPlmns(tdscdma.getCellIdentity().getAdditionalPlmns());
                            ClosedSubscriberGroupInfo csgInfo = tdscdma.getCellIdentity().getClosedSubscriberGroupInfo();
                            if (csgInfo != null) {
                                record.setCsgIdentity(csgInfo.getCsgIdentity());
                                record.setCsgIndicator(csgInfo.getCsgIndicator());
                                record.setHomeNodebName(csgInfo.getHomeNodebName());
                            }
                        }
                        CellSignalStrengthTdscdma strength = tdscdma.getCellSignalStrength();
                        // The TD-SCDMA RSSI is read through reflection, as in
                        // populateTdscdmaSignal.
                        record.setSignalStrength(getSignalValueByMethod(null, strength, "getRssi"));
                        record.setAsuLevel(strength.getAsuLevel());
                        record.setLevel(strength.getLevel());
                        int rscp;
                        if (strength.getRscp() == Integer.MAX_VALUE) {
                            DefaultMarker marker = Defaults.marker;
                            rscp = -32768;
                        } else {
                            rscp = strength.getRscp();
                        }
                        record.setRscp(rscp);
                        cellRecords.add(record);
                    } else if (sdk > 28 && current instanceof CellInfoNr) {
                        CellInfoNr nr = (CellInfoNr) current;
                        CellIdentityNr identity = (CellIdentityNr) nr.getCellIdentity();
                        String mcc = identity.getMccString();
                        String mnc = identity.getMncString();
                        long nci = identity.getNci();
                        int tac = identity.getTac();
                        Generation generation = Generation._5G;
                        if (isFilteredCell(isCdmaTech, mcc, mnc, nci, tac, generation)) {
                            continue;
                        }
                        CellRecord record = new CellRecord(generation, nci, tac, mcc, mnc, current.isRegistered() ? 1 : 0);
                        int pci = identity.getPci();
                        if (pci == Integer.MAX_VALUE) {
                            DefaultMarker marker = Defaults.marker;
                            pci = -32768;
                        }
                        record.pci = pci;
                        record.setArfcn(identity.getNrarfcn());
                        applyCellConnectionStatus(record, current);
                        if (sdk > 29) {
                            record.bandsJson = NetworkUtils.formatBands(identity.getBands());
                            record.setAdditionalPlmns(identity.getAdditionalPlmns());
                        }
                        CellSignalStrengthNr strength = (CellSignalStrengthNr) nr.getCellSignalStrength();
                        record.setSignalStrength(strength.getDbm());
                        record.setAsuLevel(strength.getAsuLevel());
                        record.setLevel(strength.getLevel());
                        // NR checks: CSI and SS RSRP use the RSRP validator and CSI RSRQ the RSRQ
                        // validator, while CSI SINR must lie in -23..23, SS RSRQ in -43..20 and SS
                        // SINR in -23..40.
                        int csiRsrp = strength.getCsiRsrp();
                        if (!SignalValues.isValidRsrp(csiRsrp)) {
                            DefaultMarker marker = Defaults.marker;
                            csiRsrp = -32768;
                        }
                        record.csiRsrp = csiRsrp;
                        int csiRsrq = strength.getCsiRsrq();
                        if (!SignalValues.isValidRsrq(csiRsrq)) {
                            DefaultMarker marker = Defaults.marker;
                            csiRsrq = -32768;
                        }
                        record.csiRsrq = csiRsrq;
                        int csiSinr = strength.getCsiSinr();
                        if (csiSinr < -23 || csiSinr > 23) {
                            DefaultMarker marker = Defaults.marker;
                            csiSinr = -32768;
                        }
                        record.csiSinr = csiSinr;
                        int ssRsrp = strength.getSsRsrp();
                        if (!SignalValues.isValidRsrp(ssRsrp)) {
                            DefaultMarker marker = Defaults.marker;
                            ssRsrp = -32768;
                        }
                        record.ssRsrp = ssRsrp;
                        int ssRsrq = strength.getSsRsrq();
                        if (ssRsrq < -43 || ssRsrq > 20) {
                            DefaultMarker marker = Defaults.marker;
                            ssRsrq = -32768;
                        }
                        record.ssRsrq = ssRsrq;
                        int ssSinr = strength.getSsSinr();
                        if (ssSinr < -23 || ssSinr > 40) {
                            DefaultMarker marker = Defaults.marker;
                            ssSinr = -32768;
                        }
                        record.ssSinr = ssSinr;
                        if (sdk > 30) {
                            record.csiCqiTableIndex = NetworkUtils.normalizeCqiIndex(strength.getCsiCqiTableIndex());
                            // The CQI report list's text is stored with all whitespace removed, so
                            // "[1, 2]" becomes "[1,2]".
                            record.csiCqiReport = strength.getCsiCqiReport().toString().replaceAll("\\s+", "");
                        }
                        cellRecords.add(record);
                    }
                }
                // The count is checked after each cell, so the list stops as soon as it holds ten
                // records.
                if (cellRecords.size() == 10) {
                    return cellRecords;
                }
            }
            return cellRecords;
        }
        return null;
    }

    /**
     * The neighbour cell list of getCellInfoList as a JSON array of CellRecord objects. "[]" when
     * there are no cells or they cannot be read.
     */
    public static String getCellInfosJson(Context context) {
        try {
            TelephonyManager tm = TelephonyProvider.getInstance().getTelephonyManager();
            RadioTechnology netInfo = RadioTechnology.fromNetworkType(getRadioNetworkType(context, tm));
            // getCellInfoList returns null for a missing or empty list, which gives "[]" here.
            List records = getCellInfoList(context, netInfo, tm, getAllCellInfos(context, tm));
            org.json.JSONArray cells = new org.json.JSONArray();
            if (records != null) {
                for (Object record : records) {
                    cells.put(((CellRecord) record).toJson());
                }
            }
            return cells.toString();
        } catch (Exception e) {
            Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation", "Ex building cell infos.", e);
            return "[]";
        }
    }

    /** Whether the device's location setting is on. */
    public static boolean isLocationEnabled(Context context) {
        android.location.LocationManager manager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // LocationManager.isLocationEnabled exists from API 28.
        return manager != null && manager.isLocationEnabled();
    }

    /**
     * Fills sv on a multi-SIM device after checking that the current radio technology still equals
     * networkInfo. RSSI is first set invalid, so every early exit leaves it that way. From API 24
     * the technology comes from getRadioNetworkType; earlier from the active mobile subtype or,
     * when that is 0, the per-SIM lookup. The signal strength is fetched with cellIdDualSim before
     * the check, and a mismatch is logged and returns.
     */
    @SuppressLint({"MissingPermission"})
    public static void populateDualSimSignal(Context context, SignalValues sv, TelephonyManager tm,
            List<CellInfo> cellInfos, RadioTechnology networkInfo, RegistrationState locInfo, long cellId, int networkId,
            long cellIdDualSim) {
        DefaultMarker marker = Defaults.marker;
        sv.rssi = -32768;
        try {
            RadioTechnology unknownTechnology = RadioTechnology.UNKNOWN;
            RadioTechnology connectionType;
            if (Build.VERSION.SDK_INT >= 24) {
                connectionType = RadioTechnology.fromNetworkType(getRadioNetworkType(context, tm));
            } else {
                ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService("connectivity");
                NetworkInfo info;
                if (connMngr != null) {
                    info = connMngr.getActiveNetworkInfo();
                } else {
                    info = null;
                }
                int subtype;
                if (info != null && info.getType() == 0) {
                    subtype = info.getSubtype();
                } else {
                    subtype = 0;
                }
                connectionType = RadioTechnology.fromNetworkType(subtype == 0
                        ? getNetworkTypeCode(tm, SdkPrefs.getCurrentSim(context)) : subtype);
            }
            SignalStrength signalStrength = TelephonyProvider.getInstance().getSignalStrength(cellIdDualSim);
            // FIVEG_LTE and FIVEG_UNKNOWN skip the comparison, so those technologies always go on
            // to populateCellSignal.
            if (connectionType != networkInfo && networkInfo != RadioTechnology.FIVEG_LTE
                    && networkInfo != RadioTechnology.FIVEG_UNKNOWN) {
                Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation",
                        "Technology mismatch in rssi for dual SIM tech=" + connectionType + " lastSeenTech="
                                + networkInfo, null);
                return;
            }
            populateCellSignal(sv, networkInfo, cellInfos, locInfo, cellId, networkId, signalStrength);
        } catch (Exception e) {
            ErrorLog.log(e, new StringBuilder("Error to retrieve RSSI: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", e);
        }
    }

    /**
     * The single-SIM counterpart of populateDualSimSignal. It applies the same mismatch rule,
     * takes the technology from getRadioNetworkType, and fetches the signal strength only once the
     * check passes.
     */
    @SuppressLint({"MissingPermission"})
    public static void populateSingleSimSignal(Context context, SignalValues sv, TelephonyManager tm,
            List<CellInfo> cellInfos, RadioTechnology networkInfo, RegistrationState locInfo, long cellIdDual, long cellId,
            int networkId) {
        DefaultMarker marker = Defaults.marker;
        sv.rssi = -32768;
        try {
            RadioTechnology connectionType = RadioTechnology.fromNetworkType(getRadioNetworkType(context, tm));
            if (connectionType != networkInfo && networkInfo != RadioTechnology.FIVEG_LTE
                    && networkInfo != RadioTechnology.FIVEG_UNKNOWN) {
                Logging.logToSink(LogLevel.WARNING.level, "TUConnectionInformation",
                        "Technology mismatch in rssi for single SIM tech=" + connectionType + " lastSeenTech="
                                + networkInfo, null);
                sv.rssi = -32768;
                return;
            }
            populateCellSignal(sv, networkInfo, cellInfos, locInfo, cellId, networkId,
                    TelephonyProvider.getInstance().getSignalStrength(cellIdDual));
        } catch (Exception ex) {
            ErrorLog.log(ex, new StringBuilder("Error to retrieve Signal Strength: "),
                    LogLevel.WARNING.level, "TUConnectionInformation", ex);
        }
    }

    /**
     * The CellRecord counterpart of applyConnectionStatus; below API 28 the record's status stays
     * unchanged.
     */
    public static void applyCellConnectionStatus(CellRecord record, CellInfo cellInfo) {
        if (Build.VERSION.SDK_INT >= 28) {
            record.connectionStatus = ConnectionStatus.fromValue(cellInfo.getCellConnectionStatus()).getValue();
        }
    }

    /**
     * Picks the reading set by technology. CDMA gives the CDMA dBm, Ec/Io and level, with SNR not
     * collected. The three EVDO codes give the EVDO dBm, Ec/Io, SNR and level. Anything else gives
     * the generic dBm and level, with Ec/Io and SNR not collected.
     */
    public static void populateCdmaSignal(SignalValues sv, CellSignalStrengthCdma cdma, RadioTechnology radioTechnology,
            boolean includeRaw) {
        DefaultMarker marker = Defaults.marker;
        int dbm;
        int ecio;
        int level;
        int snr;
        if (radioTechnology == RadioTechnology.CDMA) {
            dbm = cdma.getCdmaDbm();
            ecio = cdma.getCdmaEcio();
            level = cdma.getCdmaLevel();
            snr = -16384;
        } else if (radioTechnology == RadioTechnology.EVDO0 || radioTechnology == RadioTechnology.EVDOA
                || radioTechnology == RadioTechnology.EVDOB) {
            dbm = cdma.getEvdoDbm();
            ecio = cdma.getEvdoEcio();
            snr = cdma.getEvdoSnr();
            level = cdma.getEvdoLevel();
        } else {
            dbm = cdma.getDbm();
            level = cdma.getLevel();
            ecio = -16384;
            snr = -16384;
        }
        // A dBm of 0 is replaced by the generic getDbm.
        int rssi = dbm == 0 ? cdma.getDbm() : dbm;
        int asuLevel = cdma.getAsuLevel();
        // Ec/Io of Integer.MAX_VALUE or -2147483647 becomes invalid. An SNR outside 0..8 becomes
        // invalid unless it is the not-collected marker. Example: an EVDO SNR of 10 becomes
        // invalid, while the CDMA path keeps not collected.
        int ecioValue = ecio == Integer.MAX_VALUE || ecio == -2147483647 ? -32768 : ecio;
        int snrValue = snr != -16384 && (snr < 0 || snr > 8) ? -32768 : snr;
        sv.rssi = rssi;
        sv.ecio = ecioValue;
        sv.evdoSnr = snrValue;
        sv.asuLevel = asuLevel;
        sv.level = level;
        if (includeRaw) {
            sv.rawSignalStrength = cdma.toString();
        }
    }

    /**
     * Copies RSSI, level, ASU and bit error rate from a GSM strength; the timing advance needs API
     * 26. The bit error rate goes through getGsmBitErrorRate with no phone-wide reading, so below
     * API 29 it is invalid.
     */
    public static void populateGsmSignal(SignalValues sv, CellSignalStrengthGsm gsm, boolean includeRaw) {
        sv.rssi = gsm.getDbm();
        sv.level = gsm.getLevel();
        sv.asuLevel = gsm.getAsuLevel();
        sv.bitErrorRate = getGsmBitErrorRate(null, gsm);
        if (Build.VERSION.SDK_INT > 25) {
            sv.timingAdvance = gsm.getTimingAdvance();
        }
        if (includeRaw) {
            sv.rawSignalStrength = gsm.toString();
        }
    }

    /**
     * Always writes the NR SS values. With fullSignal it also writes RSSI, level, ASU and the CSI
     * values, and from API 31 the CQI table index and report. includeRaw only matters with
     * fullSignal, because the raw text is written inside that branch. CSI RSRQ and SS RSRP are
     * range-checked here, and the other CSI and SS values go through SignalValues setters.
     */
    @SuppressLint({"NewApi"})
    public static void populateNrSignal(SignalValues sv, CellSignalStrengthNr nr, boolean includeRaw, boolean fullSignal) {
        int ssRsrpValue = -32768;
        if (fullSignal) {
            sv.rssi = nr.getDbm();
            sv.level = nr.getLevel();
            sv.asuLevel = nr.getAsuLevel();
            sv.setCsiRsrp(nr.getCsiRsrp());
            int csiRsrq = nr.getCsiRsrq();
            if (!SignalValues.isValidRsrq(csiRsrq)) {
                DefaultMarker marker = Defaults.marker;
                csiRsrq = -32768;
            }
            sv.csiRsrq = csiRsrq;
            sv.setCsiSinr(nr.getCsiSinr());
            if (includeRaw) {
                sv.rawSignalStrength = nr.toString();
            }
            if (Build.VERSION.SDK_INT > 30) {
                sv.csiCqiTableIndex = NetworkUtils.normalizeCqiIndex(nr.getCsiCqiTableIndex());
                sv.csiCqiReport = NetworkUtils.toJsonArray(nr.getCsiCqiReport());
            }
        }
        int ssRsrp = nr.getSsRsrp();
        if (SignalValues.isValidRsrp(ssRsrp)) {
            ssRsrpValue = ssRsrp;
        } else {
            DefaultMarker marker = Defaults.marker;
        }
        sv.ssRsrp = ssRsrpValue;
        sv.setSsRsrq(nr.getSsRsrq());
        sv.setSsSinr(nr.getSsSinr());
    }

    /**
     * RSSI comes through reflection, and RSCP needs API 29, with Integer.MAX_VALUE becoming
     * invalid.
     */
    public static void populateTdscdmaSignal(SignalValues sv, CellSignalStrengthTdscdma tdscdma, boolean includeRaw) {
        sv.rssi = getSignalValueByMethod(null, tdscdma, "getRssi");
        sv.level = tdscdma.getLevel();
        sv.asuLevel = tdscdma.getAsuLevel();
        if (Build.VERSION.SDK_INT >= 29) {
            int rscp;
            if (tdscdma.getRscp() == Integer.MAX_VALUE) {
                DefaultMarker marker = Defaults.marker;
                rscp = -32768;
            } else {
                rscp = tdscdma.getRscp();
            }
            sv.setRscp(rscp);
        }
        if (includeRaw) {
            sv.rawSignalStrength = tdscdma.toString();
        }
    }

    /**
     * Copies RSSI, Ec/No, level, ASU and RSCP from a WCDMA strength, using the helpers that choose
     * their source by API level and turn failures into markers.
     */
    public static void populateWcdmaSignal(SignalValues sv, CellSignalStrengthWcdma wcdma, boolean includeRaw) {
        sv.rssi = getWcdmaRssi(wcdma);
        sv.setEcNo(getWcdmaEcNo(wcdma));
        sv.level = wcdma.getLevel();
        sv.asuLevel = wcdma.getAsuLevel();
        if (includeRaw) {
            sv.rawSignalStrength = wcdma.toString();
        }
        sv.setRscp(getWcdmaRscp(wcdma));
    }

    /**
     * Accepts 0..7 and 99, and 99 is kept as a reading, not turned into a marker.
     */
    public static boolean isValidBitErrorRate(int value) {
        return value >= 0 && value <= 7 || value == 99;
    }
}
