/*
 * Captures the network context that connection records share, at construction time. The
 * constructor first fills defaults meaning not performed, stamps the given time and the zone
 * offset, and then, unless told to skip, replaces the defaults with three lookups: a capability
 * list, the metered state from CellSignalReader and the transport list. The two lookups in this
 * class catch their own failures and fall back to a default or an ERROR code.
 */
package app.telemetry;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.Defaults;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.MeteredState;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.TransportType;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Shared part of a connection snapshot: timestamp, local time-zone offset, and the active
 * network's capabilities, metered state and transport types.
 */
public class ConnectionSnapshot {

  /**
   * Capabilities as text from NetworkUtils.formatBands; "[]" when they weren't read.
   */
  public String capabilities;
  public final NetworkType category;
  /**
   * Holds a MeteredState value, which is NOT_PERFORMED until the lookup runs.
   */
  public int networkState;
  public String transports; // one or more transport types

  public long timestamp;
  public int timezoneOffset; // in seconds

  public ConnectionSnapshot(long timestamp, NetworkType category, boolean skipFetchingValues) {
    super();
    // These zero values are overwritten below; the final timestamp is the argument.
    this.timestamp = 0L;
    this.timezoneOffset = 0;
    this.networkState = MeteredState.NOT_PERFORMED.getValue();

    this.capabilities = "[]";

    // The default transport text is built by Defaults.formatList from NOT_PERFORMED's code.
    this.transports = Defaults.formatList(1, String.valueOf(TransportType.NOT_PERFORMED.getCode()));

    this.category = category;
    this.timestamp = timestamp;

    try {
      // Offset of the default zone at this instant, so daylight saving is included. For example,
      // UTC+05:30 gives 19800000 ms, stored as 19800 s.
      this.timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000;
    } catch (Exception e) {
      this.timezoneOffset = -1; // unknown
    }

    // When skipped, capabilities, metered state and transports keep the defaults set above.
    if (skipFetchingValues) {
      return;
    }

    // These lookups use Config.appContext, not a context from the caller.
    this.capabilities = this.getNetworkCapabilities(Config.appContext);

    // Passes on the category given to the constructor; CellSignalReader works out the metered
    // state.
    this.networkState = CellSignalReader.getMeteredState(Config.appContext, category);
    this.transports = this.getNetworkTransportTypes(Config.appContext);
  }

  /**
   * Returns the capabilities of the active network as a string; only read on Android versions
   * above 30, otherwise "[]".
   */
  private String getNetworkCapabilities(Context appContext) {
    // This default is kept for a null context, for API 30 and below, a missing service, missing
    // capabilities or any exception.
    String capabilities = "[]";
    // A null context is only logged at WARNING level, and the default is still returned.
    if (appContext == null) {
      Logging.logToSink(
          LogLevel.WARNING.level,
          "TUConnectionInformation",
          "Null Context passed to getNetworkCapabilities",
          null);
    } else if (Build.VERSION.SDK_INT > 30) {
      try {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
          Network activeNetwork = connectivityManager.getActiveNetwork();
          NetworkCapabilities networkCapabilities =
              connectivityManager.getNetworkCapabilities(activeNetwork);
          // Null capabilities leave the default in place.
          if (networkCapabilities != null) {
            capabilities = NetworkUtils.formatBands(networkCapabilities.getCapabilities());
          }
        }
      } catch (Exception e) {
        Logging.logException("TUConnectionInformation", e, "getNetworkCapabilities");
      }
    }
    return capabilities;
  }

  /**
   * Returns the legacy active-network type first, then every transport found in the active
   * network's capabilities. A null context makes getSystemService throw, which is caught and
   * reported as the ERROR code.
   */
  private String getNetworkTransportTypes(Context appContext) {
    String networkType;
    ConnectivityManager connectivityManager;
    try {
      connectivityManager =
          (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivityManager == null) {
        // A missing service and an exception both give a one-entry list that holds only ERROR's
        // code.
        return Defaults.formatList(1, String.valueOf(TransportType.ERROR.getCode()));
      }
    } catch (Exception e) {
      Logging.logToSink(
          LogLevel.WARNING.level,
          "TUConnectionInformation",
          "Exception getting connection network type " + e.getMessage(),
          e);
      return Defaults.formatList(1, String.valueOf(TransportType.ERROR.getCode()));
    }
    // LinkedHashSet keeps the legacy type first and stores each code at most once.
    Set<Integer> convertedTransports = new LinkedHashSet<>();
    // getActiveNetworkInfo is the legacy API; its type becomes the first entry.
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // With no active network, ERROR becomes the first entry, yet capabilities are still checked
    // below.
    if (activeNetworkInfo == null) {
      convertedTransports.add(TransportType.ERROR.getCode());
    } else {
      // fromValue maps the legacy ConnectivityManager type constant to a TransportType code.
      convertedTransports.add(TransportType.fromValue(activeNetworkInfo.getType()).getCode());
    }
    // getActiveNetwork needs SDK 23, so older versions report only the legacy type.
    if (Build.VERSION.SDK_INT < 23) {
      // Only the legacy entry is formatted here.
      networkType = NetworkUtils.transportsToString(convertedTransports);

    } else {
      NetworkCapabilities nc;
      Network network;
      try {
        network = connectivityManager.getActiveNetwork();
        nc = connectivityManager.getNetworkCapabilities(network);
      } catch (Exception e) {

        Logging.logToSink(
            LogLevel.WARNING.level,
            "TUConnectionInformation",
            "Exception getting getNetworkCapabilities " + e.getMessage(),
            e);
        // If capabilities can't be read, only the legacy type is reported.
        return NetworkUtils.transportsToString(convertedTransports);
      }
      if (nc == null) {
        return NetworkUtils.transportsToString(convertedTransports);
      }
      // Each transport found adds its code, and the set drops a code that is already there; e.g.
      // if the legacy Wi-Fi type maps to TYPE_WIFI, an active Wi-Fi network with Wi-Fi and VPN
      // transports yields two entries, Wi-Fi and then VPN.
      if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
        convertedTransports.add(TransportType.TYPE_MOBILE.getCode());
      }
      if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        convertedTransports.add(TransportType.TYPE_WIFI.getCode());
      }
      if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
        convertedTransports.add(TransportType.TYPE_BLUETOOTH.getCode());
      }
      if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
        convertedTransports.add(TransportType.TYPE_VPN.getCode());
      }
      if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
        convertedTransports.add(TransportType.TYPE_ETHERNET.getCode());
      }
      if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
        convertedTransports.add(TransportType.TYPE_WIFI_AWARE.getCode());
      }
      if (nc.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
        convertedTransports.add(TransportType.TYPE_LOWPAN.getCode());
      }
      if (nc.hasTransport(NetworkCapabilities.TRANSPORT_USB)) {
        convertedTransports.add(TransportType.TYPE_USB.getCode());
      }

      networkType = NetworkUtils.transportsToString(convertedTransports);

    }
    // Every path that gets this far has at least one code, since the legacy or ERROR entry is
    // always added first.
    return networkType;
  }
}
