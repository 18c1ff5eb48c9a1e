/*
 * Tracks Wi-Fi and mobile connectivity in shared static state and rebroadcasts a network snapshot
 * whenever the network or its signal readings change. The receiver handles three broadcasts.
 * Connectivity changes build a snapshot and go to handleNetworkState. Supplicant changes go to
 * handleSupplicantState, and Wi-Fi state changes go to handleNetworkInfoState; both of these build
 * their own Wi-Fi snapshot once the link completes and then call handleNetworkState. Stage
 * timestamps live in static fields so that IP and connection delays can be computed across
 * separate broadcasts, and resetFlags clears them after each report. handleNetworkState holds lock
 * and compares each snapshot with the last reported type, network id and readings to decide
 * whether sendNetworkIntent fires.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;

public class ConnectivityMonitor {

	/**
	 * Connection-progress flags written by the supplicant and Wi-Fi state handlers; resetFlags
	 * clears all five together.
	 */
	public static boolean ipObtained = false, authenticating = false,
			connecting = false, connected = false, supplicantCompleted = false;
	/**
	 * Stage timestamps and the two delays derived from them. A timestamp is subtracted only when
	 * it differs from -32768, the value resetFlags restores.
	 */
	public static long connectingTime = -32768,
			authenticatingTime = -32768,
			obtainingIpTime = -32768,
			ipAddressDelay = -32768,
			connectionDelay = -32768;
	/**
	 * Network id of the last reported Wi-Fi snapshot, compared with each new snapshot's carrier to
	 * detect a switch; the mobile and default branches set it to an empty string.
	 */
	public static String lastNetworkId = "-16384";
	public static boolean pendingReport = false;
    /**
     * Last reported signal readings. The mobile branch of handleNetworkState reports only when a
     * new snapshot differs from them, and resetMetrics puts them back to -32768.
     */
    public static int rssi = -32768,
			frequency = -32768;
	public static long lastSampleTime = -32768;
	public static int bandwidth = -32768, channelWidth = -32768,
			linkSpeed = -32768, noise = -32768, snr = -32768,
			txPower = -32768, txBytes = -32768;
	public static long lastEventTime = -32768;
	/**
	 * Last reported type. While it is UNKNOWN, the next snapshot adopts its type, and the timing
	 * code sets both delays to -16384.
	 */
	public static NetworkType networkType = NetworkType.UNKNOWN;
	public static boolean active = false;
	public static BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// One timestamp per broadcast, so the snapshot and the delay arithmetic use the
				// same instant.
				long time = System.currentTimeMillis();
				// An intent without an action makes this String switch throw a
				// NullPointerException, which the catch below logs.
				switch (action) {
				case "android.net.conn.CONNECTIVITY_CHANGE": {
					NetworkInfo netInfo = intent
							.getParcelableExtra("networkInfo");
					if (netInfo == null) {
						return;
					}

					// create a new network snapshot
					NetworkType type = CellSignalReader.getConnectionType(context);
                    ConnectionReport connEvent = createNetworkSnapshot(context, time, type);

					// wifi connection timing
					if (NetworkUtils.isWifiType(connEvent.state)
							&& netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						if (!connected) {
							break;
						}
						// The delay is recomputed only when no handler has already set it; for
						// example, obtainingIpTime 1000 and time 1450 give 450.
						if ((connectionDelay == -32768)
								|| (connectionDelay == 0)) {
							if (obtainingIpTime != -32768) {
								connectionDelay = (time - obtainingIpTime);
							} else {
								connectionDelay = -32768;
							}
						}
						if ((networkType == NetworkType.UNKNOWN)
								|| (NetworkUtils.sampleEnabled == false)) {
							ipAddressDelay = connectionDelay = -16384;
						}
						// The delays travel in the snapshot's txBytes and rxBytes fields, which
						// sendNetworkIntent puts into the outgoing broadcast.
						connEvent.txBytes = (ipAddressDelay);
						connEvent.rxBytes = (connectionDelay);
						// Clears the stage timestamps so that the next Wi-Fi connection is timed
						// from scratch.
						resetFlags();
					}

					// network state check
					if (netInfo.getState() == NetworkInfo.State.CONNECTED
							|| (connEvent.state == NetworkType.CALL_SERVICE_ONLY)
							|| (connEvent.state == NetworkType.NONE)
							|| (connEvent.state == NetworkType.CALL_SERVICE_ONLY_ROAMING)
							|| (connEvent.state == NetworkType.NO_SERVICE)) {
						handleNetworkState(context, connEvent);
					}
					break;
				}
				case "android.net.wifi.supplicant.STATE_CHANGE": {
					SupplicantState newSupState = intent
							.getParcelableExtra("newState");
					// Maps the raw supplicant state to a DetailedState; handleSupplicantState
					// branches on the pair.
					NetworkInfo.DetailedState state = WifiInfo
							.getDetailedStateOf(newSupState);
					handleSupplicantState(context, state, newSupState, time);
					break;
				}
				case "android.net.wifi.STATE_CHANGE": {
					NetworkInfo netInfo = intent
							.getParcelableExtra("networkInfo");
					if (netInfo == null) {
						return;
					}
					handleNetworkInfoState(context, netInfo.getState(), time);
					break;
				}
				}
			} catch (Exception e) {
				// Failures are logged and swallowed, so the receiver never throws back to the
				// system.
				DebugLog.logAtLevel(LogLevel.ERROR.level, "TUConnectivityReceiver",
						"Error in conn receiver: " + e.getMessage(), e);
			}
		}
	};
	/**
	 * Serializes handleNetworkState only; the other handlers write the same static fields without
	 * holding it.
	 */
	public static final Object lock = new Object();

	/**
	 * Stores the readings that the next mobile snapshot is compared against.
	 */
	public static void updateSignal(int rssi, long sampleTime, int frequency,
			int bandwidth, int channelWidth, int linkSpeed, int noise, int snr,
			int txPower, int txBytes) {
		ConnectivityMonitor.rssi = rssi;
		lastSampleTime = sampleTime;
		ConnectivityMonitor.frequency = frequency;
		ConnectivityMonitor.bandwidth = bandwidth;
		ConnectivityMonitor.channelWidth = channelWidth;
		ConnectivityMonitor.linkSpeed = linkSpeed;
		ConnectivityMonitor.noise = noise;
		ConnectivityMonitor.snr = snr;
		ConnectivityMonitor.txPower = txPower;
		ConnectivityMonitor.txBytes = txBytes;
	}

	public static void handleNetworkState(Context context,
            ConnectionReport connEvent) {
		synchronized (lock) {
			try {
				NetworkType state = connEvent.state;
				NetworkType previousType = networkType;
				// On the first snapshot, previousType stays UNKNOWN while networkType adopts the
				// new type, so the branches below see a type change and report. An UNKNOWN
				// snapshot arriving at that point returns without a broadcast.
				if (previousType == NetworkType.UNKNOWN) {
					networkType = state;
					if (state == NetworkType.UNKNOWN) {
						return;
					}
				}
				switch (state) {
				// Reached only when a known type was recorded before, so losing the network is
				// always broadcast.
				case UNKNOWN:
					networkType = state;
					lastNetworkId = connEvent.carrier;
					updateSignal(connEvent.networkType, connEvent.endTime,
							connEvent.signalLevel, connEvent.lossCount,
							connEvent.errorCount, connEvent.sampleCount,
							connEvent.packetCount, connEvent.jitter,
							connEvent.failureCount, connEvent.accessStatus);
					sendNetworkIntent(context, connEvent);
					lastEventTime = connEvent.startTime;
					break;
				case WIFI:
				case WIFI_ROAMING:
					String networkId = connEvent.carrier;
					// A Wi-Fi snapshot is reported only when the type changed or the network id
					// differs, so repeats for the same access point are dropped. resetMetrics then
					// makes a later mobile snapshot compare against -32768 values, not old mobile
					// readings.
					if ((previousType != state)
							|| (lastNetworkId == null)
							|| (!lastNetworkId.equals(networkId))) {
						networkType = state;
						lastNetworkId = networkId;
						resetMetrics();
						sendNetworkIntent(context, connEvent);
						lastEventTime = connEvent.startTime;
						// The true argument marks the details report as Wi-Fi; the mobile branch
						// passes false.
						CellSignalReader.createDetailsReporter(context, connEvent, true,
								pendingReport, lastEventTime);
					}
					break;
				case MOBILE:
				case MOBILE_ROAMING:
				case NO_SERVICE:
				case CALL_SERVICE_ONLY:
				case CALL_SERVICE_ONLY_ROAMING:
					int rssi = connEvent.networkType;
					long sampleTime = connEvent.endTime;
					int frequency = connEvent.signalLevel;
					int bandwidth = connEvent.lossCount;
					int channelWidth = connEvent.errorCount;
					int linkSpeed = connEvent.sampleCount;
					int noiseLevel = connEvent.packetCount;
					int snr = connEvent.jitter;
					int txPower = connEvent.failureCount;
					int txBytes = connEvent.accessStatus;
					// The broadcast is skipped only when the type and every stored reading match
					// exactly. Any single difference, such as a newer sample time, stores the new
					// readings and reports.
					if (!((previousType == state)
							&& (lastSampleTime == sampleTime)
							&& (rssi == ConnectivityMonitor.rssi)
							&& (frequency == ConnectivityMonitor.frequency)
							&& (bandwidth == ConnectivityMonitor.bandwidth)
							&& (snr == ConnectivityMonitor.snr)
							&& (txPower == ConnectivityMonitor.txPower)
							&& (channelWidth == ConnectivityMonitor.channelWidth)
							&& (linkSpeed == ConnectivityMonitor.linkSpeed)
							&& (noiseLevel == ConnectivityMonitor.noise) && (txBytes == ConnectivityMonitor.txBytes))) {
						networkType = state;
						updateSignal(rssi, sampleTime, frequency, bandwidth,
								channelWidth, linkSpeed, noiseLevel, snr,
								txPower, txBytes);
						lastNetworkId = "";
						sendNetworkIntent(context, connEvent);
						lastEventTime = connEvent.startTime;
						// The details reporter runs only for states that NetworkUtils.isMobileType
						// accepts, while every state in this group can still broadcast.
						if (NetworkUtils.isMobileType(state)) {
							CellSignalReader.createDetailsReporter(context, connEvent, false,
									pendingReport, lastEventTime);
						}
					}
					break;
				default:
					// Ethernet, NONE and other types are reported only when the type itself
					// changes.
					if (previousType != state) {
						networkType = state;
						lastNetworkId = "";
						sendNetworkIntent(context, connEvent);
						lastEventTime = connEvent.startTime;
					}
					break;
				}

			} catch (Exception e) {
				DebugLog.logAtLevel(LogLevel.ERROR.level, "TUConnectivityReceiver",
						"Error in conn receiver: check conn state: "
								+ e.getMessage(), e);
			}
		}
	}

	public static void handleSupplicantState(Context context,
			DetailedState state, SupplicantState newSupState, long time) {
		// A new association or a disconnect starts timing over.
		if ((state == DetailedState.CONNECTING)
				&& (newSupState == SupplicantState.ASSOCIATING)) {
			resetFlags();
		}
		if ((state == DetailedState.DISCONNECTED)
				&& (newSupState == SupplicantState.DISCONNECTED)) {
			resetFlags();
		}
		// ASSOCIATED records the connecting time. The earlier branches have already reset, so this
		// time is the latest one.
		if ((state == DetailedState.CONNECTING)
				&& (newSupState == SupplicantState.ASSOCIATED)) {
			resetFlags();
			connectingTime = time;
			authenticating = false;
			DebugLog.logAtLevel(LogLevel.DEBUG.level, "TUConnectivityReceiver",
					"CONNECTING: " + time, null);
		} else if (state == DetailedState.AUTHENTICATING) {
			// Only the first AUTHENTICATING event is timed; repeats are ignored until the flag is
			// cleared.
			if (!authenticating) {
				authenticatingTime = time;
				authenticating = true;
				DebugLog.logAtLevel(LogLevel.DEBUG.level, "TUConnectivityReceiver",
						"AUTHENTICATING: " + time, null);
			}
		} else if (state == DetailedState.OBTAINING_IPADDR) {
			authenticating = false;
			// The IP delay is measured from authentication if that was recorded, otherwise from
			// connecting. For example, authenticatingTime 2000 and obtainingIpTime 2300 give 300.
			if (!ipObtained) {
				ipObtained = true;
				obtainingIpTime = time;
				DebugLog.logAtLevel(LogLevel.DEBUG.level, "TUConnectivityReceiver",
						"OBTAINING IP ADDRESS: " + time, null);
				if (authenticatingTime != -32768) {
					ipAddressDelay = (obtainingIpTime - authenticatingTime);
				} else if (connectingTime != -32768) {
					ipAddressDelay = (obtainingIpTime - connectingTime);
				} else {
					ipAddressDelay = -32768;
				}
			}
		}
		if (newSupState == SupplicantState.COMPLETED) {
			DebugLog.logAtLevel(LogLevel.DEBUG.level, "TUConnectivityReceiver",
					"SupplicantState.COMPLETED: " + time, null);
			supplicantCompleted = true;
			// This handler reports only when no NetworkInfo CONNECTING was seen. Its resetFlags
			// clears supplicantCompleted, so a following CONNECTED then fails the check in
			// handleNetworkInfoState and does not report a second time.
			if (!connecting) {
				if (networkType == NetworkType.UNKNOWN) {
					ipAddressDelay = connectionDelay = -16384;
				} else if (obtainingIpTime != -32768) {
					connectionDelay = (time - obtainingIpTime);
				} else {
					connectionDelay = -32768;
				}
				NetworkType type = CellSignalReader.getConnectionType(context);
				if (NetworkUtils.isWifiType(type)) {
					ConnectionReport connEvent = createNetworkSnapshot(
							context, time, CellSignalReader.getConnectionType(context));
					// With sampling disabled, -16384 is sent in place of both delays.
					connEvent.txBytes = (NetworkUtils.sampleEnabled ? ipAddressDelay
							: -16384);
					connEvent.rxBytes = (NetworkUtils.sampleEnabled ? connectionDelay
							: -16384);
					resetFlags();
					handleNetworkState(context, connEvent);
				}
			}
		}
	}

	public static void handleNetworkInfoState(Context context, State state,
			long time) {
		// A disconnect clears the connection flags and sets connectionDelay to -16384, so the
		// connectivity-change branch will not recompute it.
		if ((state == NetworkInfo.State.DISCONNECTING)
				|| (state == NetworkInfo.State.DISCONNECTED)) {
			DebugLog.logAtLevel(LogLevel.DEBUG.level, "TUConnectivityReceiver",
					"NetworkInfo.State." + state + ": ", null);
			connected = false;
			connecting = false;
			connectionDelay = -16384;
		}
		if (state == NetworkInfo.State.CONNECTING) {
			DebugLog.logAtLevel(LogLevel.DEBUG.level, "TUConnectivityReceiver",
					"NetworkInfo.State.CONNECTING: ", null);
			connecting = true;
		}
		if (state == NetworkInfo.State.CONNECTED) {
			DebugLog.logAtLevel(LogLevel.DEBUG.level, "TUConnectivityReceiver",
					"NetworkInfo.State.CONNECTED: ", null);
			// CONNECTED counts as a new connection only after CONNECTING or a completed
			// supplicant; otherwise both flags are cleared and nothing is reported.
			if ((connecting) || (supplicantCompleted)) {
				connected = true;
				if (networkType == NetworkType.UNKNOWN) {
					ipAddressDelay = connectionDelay = -16384;
				} else if (obtainingIpTime != -32768) {
					connectionDelay = (time - obtainingIpTime);
				} else {
					connectionDelay = -32768;
				}
				NetworkType type = CellSignalReader
						.getConnectionType(context);
				if (NetworkUtils.isWifiType(type)) {
					ConnectionReport connEvent = createNetworkSnapshot(
							context, time, type);
					connEvent.txBytes = (NetworkUtils.sampleEnabled ? ipAddressDelay
							: -16384);
					connEvent.rxBytes = (NetworkUtils.sampleEnabled ? connectionDelay
							: -16384);
					resetFlags();
					handleNetworkState(context, connEvent);
				}
			} else {
				connected = false;
				connecting = false;
			}
		}
	}

	/**
	 * Copies every report field into a fixed extra key and sends the intent through
	 * BroadcastDispatcher.
	 */
	public static void sendNetworkIntent(Context context,
            ConnectionReport conn) {

		BroadcastDispatcher broadcastDispatcher;
		broadcastDispatcher = BroadcastDispatcher.getInstance(context);
		Intent intent = new Intent();
		intent.setAction("tusdk_7");
		intent.putExtra("tusdk_8", conn.state.getCode());
		intent.putExtra("tusdk_16", conn.txBytes);
		intent.putExtra("tusdk_17", conn.packetCount);
		intent.putExtra("tusdk_20", conn.carrier);
		intent.putExtra("tusdk_23", conn.endTime);
		intent.putExtra("tusdk_21", conn.rxBytes);
		intent.putExtra("tusdk_22", conn.signalLevel);
		intent.putExtra("tusdk_24", conn.serverAddress);
		intent.putExtra("tusdk_25", conn.serverHost);
		intent.putExtra("tusdk_26", conn.jitter);
		intent.putExtra("tusdk_27", conn.lossCount);
		intent.putExtra("tusdk_32", conn.label);
		intent.putExtra("tusdk_28", conn.operatorName);
		intent.putExtra("tusdk_29", conn.networkType);
		intent.putExtra("tusdk_30", conn.rank);
		intent.putExtra("tusdk_31", conn.latency);
		intent.putExtra("tusdk_9", conn.startTime);
		intent.putExtra("tusdk_18", conn.errorCount);
		intent.putExtra("tusdk_19", conn.failureCount);
		intent.putExtra("tusdk_33", conn.sampleCount);
		intent.putExtra("tusdk_34", conn.dataStatus);
		intent.putExtra("tusdk_35", conn.ipAddress);
		intent.putExtra("tusdk_36", conn.dnsAddress);
		intent.putExtra("tusdk_37", conn.connectionStatus);
		intent.putExtra("tusdk_38", conn.accessStatus);
		intent.putExtra("tusdk_51", conn.routes);
		intent.putExtra("tusdk_52", conn.hops);
		intent.putExtra("tusdk_50", conn.throughputState);
		intent.putExtra("tusdk_53", conn.tracerouteInfo);
		intent.putExtra("tusdk_54", conn.hostName);
		intent.putExtra("tusdk_55", conn.routeLog);
		intent.putExtra("tusdk_56",conn.pingState);
		intent.putExtra("tusdk_57",conn.pathTrace);
		intent.putExtra("tusdk_58", conn.dnsState);
		intent.putExtra("tusdk_59", conn.httpState);
        intent.putExtra("tusdk_60", conn.tcpState);
        intent.putExtra("tusdk_61", conn.uploadStats);
        intent.putExtra("tusdk_62",conn.downloadState);
		broadcastDispatcher.sendBroadcast(intent);
	}

	/**
	 * Refreshes SIM info first, passing null when no TelephonyManager is available, then picks the
	 * snapshot source by type.
	 */
	public static ConnectionReport createNetworkSnapshot(Context context,
			long time, NetworkType type) {
		boolean isConnected = false; 
		TelephonyManager telephonyManager = null;
		try {
            telephonyManager = TelephonyProvider.getInstance().getTelephonyManager();
		} catch (TelephonyManagerError e) {
			// no telephony manager available
		}
		// This is called with null when the provider throws TelephonyManagerError.
		SdkPrefs.getSimManager(context).refreshSimInfo(telephonyManager);

		if (NetworkUtils.isWifiType(type)) {
            // A Wi-Fi type without a live Wi-Fi link produces a snapshot typed UNKNOWN, which
            // handleNetworkState reports as a loss of network.
            isConnected = CellSignalReader.isWifiConnected(context, false);
			WifiConnectionInfo connInfo = isConnected ? new WifiConnectionInfo(
					context, time, type) : new WifiConnectionInfo(context,
					time, NetworkType.UNKNOWN);
			return new ConnectionReport(connInfo);
		} else if ((type == NetworkType.MOBILE)
				|| (type == NetworkType.CALL_SERVICE_ONLY)
				|| (type == NetworkType.MOBILE_ROAMING)
				|| (type == NetworkType.CALL_SERVICE_ONLY_ROAMING)) {
			// Mobile and call-only types read cell details; NO_SERVICE and NONE fall through to
			// the plain snapshot below.
			return new ConnectionReport(new CellConnectionInfo(context, time,
					type));
		} else if (type == NetworkType.ETHERNET) {
			return new ConnectionReport(new ConnectionSnapshot(time, type, true));
		} else {
			return new ConnectionReport(new ConnectionSnapshot(time, type, true));
		}
	}

	/**
	 * Puts every stored reading back to -32768, so the next mobile snapshot always differs and is
	 * reported.
	 */
	public static void resetMetrics() {
		rssi = -32768;
		lastSampleTime = -32768;
		frequency = -32768;
		bandwidth = -32768;
		channelWidth = -32768;
		linkSpeed = -32768;
		noise = -32768;
		snr = -32768;
		txPower = -32768;
		txBytes = -32768;
	}

	/**
	 * Sets all stage timestamps and delays to -32768 and clears every progress flag; each path
	 * that reports a Wi-Fi connection calls it.
	 */
	public static void resetFlags() {
		connectingTime = (authenticatingTime = ipAddressDelay = obtainingIpTime = connectionDelay = -32768);
		authenticating = (connected = connecting = supplicantCompleted = ipObtained = false);
	}
}
