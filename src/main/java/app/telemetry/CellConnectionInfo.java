/*
 * Builds a snapshot of the current cellular connection by filling public fields from the telephony
 * manager and CellSignalReader helpers. The constructor first sets every field to an initial
 * value, then overwrites the fields step by step. It reads the operator name and radio network
 * type, then the operator codes, then cell lists when location permission is held, and finally
 * copies values from the TestResult returned by buildConnectionInfo. A failure stops the filling
 * at that point, so a partly built object keeps the initial values for every field not yet
 * reached.
 */
package app.telemetry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.Generation;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.DataAllowedState;
import com.tutelatechnologies.sdk.framework.SimDetails;
import com.tutelatechnologies.sdk.framework.ConnectionStatus;
import com.tutelatechnologies.sdk.framework.BearerStatus;
import com.tutelatechnologies.sdk.framework.PreferredNetworkMode;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.DefaultMarker;
import com.tutelatechnologies.sdk.framework.DefaultValues;
import app.error.SdkException;

public class CellConnectionInfo extends ConnectionSnapshot {
    public String networkName;
    public long cellId;
    public int rssi;
    public String carrierName;
    public String plmn;
    public int cellLac;
    public int technology;
    public int dataState;
    public int voiceState;
    public int signalLevel;
    public int cellType;
    public int bandwidth;
    public Generation connectionType;
    public String operatorName;
    public String neighborCells;
    public String cellInfoJson;
    public String locationInfo;
    public String cellInfos;
    public int dataAllowedState;
    public String dataRestrictionInfo;
    public int connectionStatus;
    public int bearerStatus;
    public int preferredNetworkMode;

    @SuppressLint("MissingPermission")
    public CellConnectionInfo(Context context, long j, NetworkType networkType) {
        super(j, networkType, false);
        DefaultValues resolvePlatformContext = DefaultMarker.defaults;
        // These initial values stay in the object whenever a later step returns early or throws.
        this.networkName = "-16384";
        this.cellId = -16384;
        this.rssi = -16384;
        this.carrierName = "-16384";
        this.plmn = "-16384";
        this.cellLac = -16384;
        this.technology = RadioTechnology.UNKNOWN.getCode();
        this.dataState = -16384;
        this.voiceState = -16384;
        this.signalLevel = -16384;
        this.cellType = -16384;
        this.bandwidth = -16384;
        this.connectionType = Generation.UNKNOWN;
        this.operatorName = "-16384";
        this.neighborCells = "-16384";
        this.cellInfoJson = "[]";
        this.locationInfo = "[]";
        this.cellInfos = "[]";
        this.dataAllowedState = DataAllowedState.NOT_PERFORMED.getValue();
        this.dataRestrictionInfo = "[]";
        this.connectionStatus = ConnectionStatus.NOT_PERFORMED.getValue();
        this.bearerStatus = BearerStatus.NOT_PERFORMED.getValue();
        this.preferredNetworkMode = PreferredNetworkMode.NOT_PERFORMED.getValue();
        TelephonyManager telephonyManager;
        try {
            // Without a telephony manager, either null or failing with SdkException, the
            // constructor returns and every field keeps its initial value.
            telephonyManager = TelephonyProvider.getInstance().getTelephonyManager();
            if (telephonyManager == null) {
                return;
            }
        } catch (SdkException e) {
            return;
        }
        try {
            // The location permission decides whether the cell lists below are fetched, and it is
            // also passed to getNetworkMccMnc and buildConnectionInfo.
            boolean hasLocation = NetworkUtils.hasLocationPermission(context, true);

            boolean multiSim;
            // More than one phone slot makes the later reads use the SIM returned by
            // SdkPrefs.getCurrentSim.
            if (SdkPrefs.getPhoneCount(context) > 1) {
                multiSim = true;
            } else {
                multiSim = false;
            }
            int generationForNetwork;

            // Only multi-SIM devices below API 24 take this path, which resolves the operator name
            // and network type for the current SIM; all other devices read them from the telephony
            // manager directly.
            if (multiSim && Build.VERSION.SDK_INT < 24) {
                SimDetails simCombinationForMobileType = SdkPrefs.getCurrentSim(context);
                this.networkName = CellSignalReader.getOperatorName(context, telephonyManager, simCombinationForMobileType);
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");

                generationForNetwork = 0;

                if (connectivityManager == null) {
                    // Returning here leaves networkName set while every other field keeps its
                    // initial value.
                    return;
                }
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                // Type 0 is ConnectivityManager.TYPE_MOBILE, so the subtype is used only for a
                // mobile active network. An active Wi-Fi network, no active network, or a subtype
                // of 0 leaves the value at 0, and the per-SIM network type code is read instead.
                if (activeNetworkInfo != null && activeNetworkInfo.getType() == 0) {
                    generationForNetwork = activeNetworkInfo.getSubtype();
                }
                if (generationForNetwork == 0) {
                    generationForNetwork = CellSignalReader.getNetworkTypeCode(telephonyManager, simCombinationForMobileType);
                }
            } else {
                generationForNetwork = CellSignalReader.getRadioNetworkType(context, telephonyManager);
                this.networkName = CellSignalReader.getOperatorNameFallback(telephonyManager);
            }

            RadioTechnology networkGeneration = RadioTechnology.fromNetworkType(generationForNetwork);
            List<CellInfo> list = null;
            // The returned array must hold at least two entries, because indexes 0 and 1 are read
            // below; a shorter array throws into the catch with only networkName filled.
            String[] operatorCodes = CellSignalReader.getNetworkMccMnc(telephonyManager, hasLocation, networkGeneration, multiSim, multiSim ? SdkPrefs.getCurrentSim(context) : null);
            RegistrationState registration = null;

            // Without location permission, list and registration stay null and are passed as null
            // to buildConnectionInfo.
            if (hasLocation) {
                list = CellSignalReader.getAllCellInfos(context, telephonyManager);
                registration = CellSignalReader.createTelephonyCache(context);
            }

            // With a single SIM, slot 0 and a SIM count of 1 are passed.
            TestResult closestCell = CellSignalReader.buildConnectionInfo(list, telephonyManager, registration, hasLocation, operatorCodes[0], operatorCodes[1], RadioTechnology.fromNetworkType(generationForNetwork), multiSim ? SdkPrefs.getCurrentSim(context).slotIndex : 0, multiSim ? SdkPrefs.getPhoneCount(context) : 1);

            // The names on the two sides of these assignments differ, for example areaCode goes
            // into rssi and pci into cellLac. Match fields by assignment, not by name, when
            // changing either class.
            this.cellId = closestCell.cellId;
            this.rssi = closestCell.areaCode;
            this.cellLac = closestCell.pci;
            this.cellType = closestCell.psc;
            this.bandwidth = closestCell.cpid;
            this.signalLevel = closestCell.bandwidth;
            this.dataState = closestCell.arfcn;
            this.voiceState = closestCell.bsic;
            this.carrierName = closestCell.networkMcc;
            this.plmn = closestCell.networkMnc;
            this.connectionType = closestCell.networkType;
            this.operatorName = closestCell.mcc;
            this.neighborCells = closestCell.mnc;
            this.cellInfoJson = closestCell.bandsJson;
            this.locationInfo = closestCell.additionalPlmnsJson;
            // Unlike the fields above, cellInfos comes from a separate CellSignalReader call and
            // not from closestCell.
            this.cellInfos = CellSignalReader.getCellInfosJson(context);
            // technology is derived from the generation reported in closestCell together with the
            // code of the radio network type read earlier.
            this.technology = CellSignalReader.normalizeTechnology(this.connectionType, RadioTechnology.fromNetworkType(generationForNetwork).getCode());
            this.dataAllowedState = CellSignalReader.getMobileDataAllowed(context, telephonyManager);

            // Restriction reasons are read only when mobile data is reported as not allowed; in
            // every other state dataRestrictionInfo stays "[]".
            if (this.dataAllowedState == DataAllowedState.NOT_ALLOWED.getValue()) {
                this.dataRestrictionInfo = CellSignalReader.getMobileDataDisabledReasons(context, telephonyManager);
            }
            this.connectionStatus = closestCell.connectionStatus;
            this.preferredNetworkMode = CellSignalReader.getPreferredNetworkType(context);
            this.bearerStatus = closestCell.bearerStatus;
        } catch (Exception e) {
            // The exception is logged at warning level and not rethrown, so construction completes
            // and fields set before the failure keep their new values.
            Logging.logToSink(LogLevel.WARNING.level, "TUConnection_Cell_Info", "Could not retrieve cell info when creating TUCell_Connection_Info object", e);
        }
    }
}
