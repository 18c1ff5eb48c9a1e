/*
 * Captures the details of the current WiFi connection into public fields at construction. The
 * constructor first gives every field a not-performed default. Unless the category is UNKNOWN, it
 * then reads the WifiInfo from WifiHelper, plus the scan results when location permission allows,
 * and passes them to one private getter per field. Each getter checks the API level,
 * NetworkUtils.wifiInfoEnabled and permissions itself. It returns "-16384" or a NOT_PERFORMED code
 * when it may not read, and "-32768" or an error code when reading fails. resetToErrors sets every
 * field to its failure value at once.
 */
package app.telemetry;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.ChannelWidth;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.SecurityType;
import com.tutelatechnologies.sdk.framework.WifiStandard;

import java.util.List;

public class WifiConnectionInfo extends ConnectionSnapshot {

  public String ssid;
  public String bssid;
  public int frequency;
  public int channelWidth;
  public int wifiStandard;
  public String provisionerName;
  public int securityType;

  public WifiConnectionInfo(Context context, long timestamp, NetworkType category) {
    super(timestamp, category, category == NetworkType.UNKNOWN);

    this.bssid = "-16384";
    this.ssid = "-16384";
    this.frequency = -16384;
    this.channelWidth = ChannelWidth.NOT_PERFORMED.getCode();
    this.wifiStandard = WifiStandard.NOT_PERFORMED.getCode();
    this.provisionerName = "-16384";
    this.securityType = SecurityType.NOT_PERFORMED.getCode();

    // An UNKNOWN category skips every lookup, so the not-performed defaults stand.
    if (category == NetworkType.UNKNOWN) {
      return;
    }
    WifiHelper wifiHelper = WifiHelper.getInstance(context);
    if (!wifiHelper.isAvailable()) {
      // Switching to failure values lets callers tell a lookup that failed from one never
      // attempted.
      this.resetToErrors();
      Logging.logToSink(
          LogLevel.ERROR.level,
          "TUConnection_WIFI_Info",
          "WifiManager system service could not be acquired when creating WiFi info object",
          null);
      return;
    }

    WifiInfo wifiInfo = null;
    boolean knowHasPermissionToGetResults = false;
    List<ScanResult> scanResults = null;

    // Do permission check used multiple times below
    if ((Build.VERSION.SDK_INT > 28
            && NetworkUtils.hasLocationPermission(context, true))
        || (Build.VERSION.SDK_INT > 22
            && Build.VERSION.SDK_INT < 29
            && NetworkUtils.hasLocationPermission(context, false))) {
      // Above API 28 the permission check is called with true, and on API 23–28 with false. On API
      // 22 or lower the flag is never set, so scan results stay null there.
      knowHasPermissionToGetResults = true;
    }

    try {
      wifiInfo = wifiHelper.getConnectionInfo();
      if (knowHasPermissionToGetResults) {
        scanResults = wifiHelper.getScanResults();
      }
    } catch (WifiError e) {
      Logging.logToSink(
          LogLevel.WARNING.level,
          "TUConnection_WIFI_Info",
          "TUWifiManagerException failed to get WifiInfo: " + e.getMessage(),
          e);
      // don't need to return, wifiinfo null check below handles this
    }
    // Reached both when getConnectionInfo returned null and when it threw; every field then gets
    // its failure value, even if scan results were fetched.
    if (wifiInfo == null) {
      this.resetToErrors();
      return;
    }

    // This BSSID is also the key for the channel-width lookup below.
    bssid = CellSignalReader.getWifiBssid(context, wifiInfo);

    // SSID needs permission as well.
    this.ssid = this.getWifiSsid(context, wifiInfo);

    // Frequency
    this.frequency = this.getWifiFrequency(context, scanResults, wifiInfo);
    // Channel width, looked up in the scan results by BSSID
    this.channelWidth = this.getWifiChannelWidth(knowHasPermissionToGetResults, scanResults, bssid);

    this.wifiStandard = this.getWifiStandard(context, wifiInfo);

    this.provisionerName = this.getWifiProvisionerName(context, wifiInfo);

    this.securityType = this.getWifiSecurityType(wifiInfo);
  }

  /**
   * Needs location permission, the wifiInfoEnabled flag and location services. An empty or
   * "<unknown ssid>" value gives "-32768", and a failed precondition gives "-16384".
   */
  private String getWifiSsid(Context context, WifiInfo wifiInfo) {
    if (NetworkUtils.hasLocationPermission(context, false)
        && NetworkUtils.wifiInfoEnabled
        && CellSignalReader.isLocationEnabled(context)) {
      String ssid = wifiInfo.getSSID();
      if (ssid != null
          && !ssid.equals("")
          && !ssid.equals("<unknown ssid>")
          && !"<unknown ssid>".equalsIgnoreCase(ssid)) {
        // SSID reported in quotes
        if (ssid.startsWith("\"")) {
          ssid = com.google.android.libraries.maps.ld.TextEnds.strip(ssid, 1, 1);
        }
        return ssid;
      }
      return "-32768";
    }
    return "-16384";
  }

  /**
   * A positive WifiInfo frequency wins from API 21. Otherwise it uses the first scan result with
   * the connected BSSID and a positive frequency; for example, getFrequency() of 0 with a matching
   * 5180 entry returns 5180. No match gives "-32768". Below API 21 the search runs only with
   * location enabled and scan results present.
   */
  private int getWifiFrequency(Context context, List<ScanResult> scanResults, WifiInfo wifiInfo) {
    if (!NetworkUtils.wifiInfoEnabled) {
      return -16384;
    }
    int sdk = Build.VERSION.SDK_INT;
    if (sdk >= 21 || CellSignalReader.isLocationEnabled(context) && scanResults != null) {
      if (sdk >= 21 && wifiInfo.getFrequency() > 0) {
        return wifiInfo.getFrequency();
      }
      if (scanResults != null && !scanResults.isEmpty() && wifiInfo.getBSSID() != null) {
        // fall back to the scan result of the connected access point
        String connectedBssid = wifiInfo.getBSSID();
        for (int index = 0; index < scanResults.size(); index++) {
          if (connectedBssid.equals(scanResults.get(index).BSSID)
              && scanResults.get(index).frequency > 0) {
            return scanResults.get(index).frequency;
          }
        }
      }
      return -32768;
    }
    return -16384;
  }

  /**
   * Requires API 23, the flag and the constructor's permission flag, or returns NOT_PERFORMED.
   * Null scan results, a sentinel BSSID or no matching entry give UNKNOWN; a match is converted
   * through ChannelWidth.fromValue.
   */
  private int getWifiChannelWidth(
      boolean knowHasPermissionToGetResults, List<ScanResult> scanResults, String bssid) {
    if (Build.VERSION.SDK_INT >= 23
        && NetworkUtils.wifiInfoEnabled
        && knowHasPermissionToGetResults) {
      if (scanResults == null) {
        return ChannelWidth.UNKNOWN.getCode();
      }
      if (!bssid.equals("-16384") && !bssid.equals("-32768")) {
        for (ScanResult result : scanResults) {
          if (bssid.equals(result.BSSID)) {
            return ChannelWidth.fromValue(result.channelWidth).getCode();
          }
        }
      }
      return ChannelWidth.UNKNOWN.getCode();
    }
    return ChannelWidth.NOT_PERFORMED.getCode();
  }

  /**
   * Read only from API 30 with the flag and location permission; otherwise NOT_PERFORMED.
   */
  private int getWifiStandard(Context context, WifiInfo wifiInfo) {
    return Build.VERSION.SDK_INT >= 30
            && NetworkUtils.wifiInfoEnabled
            && NetworkUtils.hasLocationPermission(context, false)
        ? WifiStandard.fromValue(wifiInfo.getWifiStandard()).getCode()
        : WifiStandard.NOT_PERFORMED.getCode();
  }

  /**
   * Above API 30, gets the SIM operator name through a TelephonyManager bound to the network's
   * subscription id. A null context only logs and keeps "-16384", and any exception gives
   * "-32768".
   */
  private String getWifiProvisionerName(Context context, WifiInfo wifiInfo) {
    String provisionerName = "-16384";
    if (context == null) {
      Logging.logToSink(
          LogLevel.WARNING.level,
          "TUConnectionInformation",
          "Null Context passed to getWifiProvisionerName",
          null);
    } else if (Build.VERSION.SDK_INT > 30 && NetworkUtils.wifiInfoEnabled) {
      try {
        int subscriptionId = wifiInfo.getSubscriptionId();
        // -1: no subscription behind this network
        if (subscriptionId != -1) {
          provisionerName =
              CellSignalReader.getSimOperatorName(
                  ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                      .createForSubscriptionId(subscriptionId));
        }
      } catch (Exception e) {
        Logging.logException("TUConnectionInformation", e, "getWifiProvisionerName");
        provisionerName = "-32768";
      }
    }
    return provisionerName;
  }

  /**
   * Above API 30 with the flag set, converts getCurrentSecurityType through
   * SecurityType.fromValue.
   */
  private int getWifiSecurityType(WifiInfo wifiInfo) {
    return Build.VERSION.SDK_INT > 30 && NetworkUtils.wifiInfoEnabled
        ? SecurityType.fromValue(wifiInfo.getCurrentSecurityType()).getCode()
        : SecurityType.NOT_PERFORMED.getCode();
  }

  // Marks every WiFi value as failed.
  public final void resetToErrors() {
    this.bssid = "-32768";
    this.ssid = "-32768";
    this.frequency = -32768;
    // Channel width takes UNKNOWN, the same code getWifiChannelWidth returns when no scan result
    // matches.
    this.channelWidth = ChannelWidth.UNKNOWN.getCode();
    this.wifiStandard = WifiStandard.ERROR.getCode();
    this.provisionerName = "-32768";
    this.securityType = SecurityType.ERROR.getCode();
  }
}
