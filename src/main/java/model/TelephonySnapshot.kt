/*
 * Holds a snapshot as plain nullable values, one model class per section, with camel-case names;
 * the measurement counterparts of these classes fix the JSON keys. Only TelephonySnapshot gives
 * its properties null defaults, so it can be built with named arguments for just the sections
 * gathered, while the section classes take every value positionally. Many section classes share a
 * simple name with a measurement class, so a file using both must qualify or alias one of them.
 * Where the two differ in order, converting by position would misplace values.
 */
package model

/** One stored device snapshot, flattened into report keys by SnapshotMapper. */
data class TelephonySnapshot(
    val id: Long? = null,
    val time: Long? = null,
    val name: String? = null,
    val androidSdk: Int? = null,
    val androidVrs: String? = null,
    val appVrsCode: Int? = null,
    val clientVrsCode: Long? = null,
    val dcVrsCode: Int? = null,
    val dbVrsCode: Int? = null,
    val reportConfigRevision: Int? = null,
    val reportConfigId: Int? = null,
    val configHash: String? = null,
    val cohortId: String? = null,
    val networkConnectionType: Int? = null,
    val cellsInfo: String? = null,
    val telephonyFlags: TelephonyFlags? = null,
    val serviceState: ServiceState? = null,
    val permissionState: PermissionState? = null,
    val locationInfo: LocationInfo? = null,
    val locationEnabled: LocationEnabled? = null,
    val subscriptionInfo: SubscriptionInfo? = null,
    val telephonyState: TelephonyState? = null,
    val appStandby: AppStandby? = null,
    val experimental: String? = null,
    val wifiInfo: WifiInfo? = null,
    val dhcpInfo: DhcpInfo? = null,
    val networkCapabilities: NetworkCapabilities? = null,
    val batteryInfo: BatteryInfo? = null,
    val gsmCellInfo: GsmCellInfo? = null,
    val lteCellInfo: LteCellInfo? = null,
    val cdmaCellInfo: CdmaCellInfo? = null,
    val wcdmaCellInfo: WcdmaCellInfo? = null,
    val simCarrierInfo: SimCarrierInfo? = null,
    val lteSignalInfo: LteSignalInfo? = null,
    val screenInfo: ScreenInfo? = null,
    val esimInfo: EsimInfo? = null,
    val signalInfo: SignalInfo? = null,
    val displayNetworkInfo: DisplayNetworkInfo? = null,
    val publicIpInfo: PublicIpInfo? = null,
    val dataTrafficInfo: DataTrafficInfo? = null,
    val physicalChannelInfo: PhysicalChannelInfo? = null,
    val elapsedRealTime: Long? = null,
    val audioMode: Int? = null
)

/**
 * Same three values in the same order as measurement.TelephonyFlags, but each may be null here.
 */
data class TelephonyFlags(val dataEnabled: Boolean?, val preferredNetworkMode: Int?, val adaptiveConnectivityEnabled: Boolean?)

/**
 * isManual and roaming may be null here but are non-null in ServiceStateInfo; stringValue and
 * updateTime stand where that class has service_state_content and service_state_update_time.
 */
data class ServiceState(
    val isManual: Boolean?,
    val operatorAlphaLong: String?,
    val operatorNumeric: String?,
    val roaming: Boolean?,
    val state: Int?,
    val isUsingCarrierAggregation: Boolean?,
    val stringValue: String?,
    val cellBandwidths: String?,
    val updateTime: Long?,
    val networkRegistrationInfo: String?
)

/**
 * Every result may be null here, while measurement.PermissionState requires the first three.
 */
data class PermissionState(val readPhoneState: Int?, val fineLocation: Int?, val coarseLocation: Int?, val backgroundLocation: Int?)

/**
 * Same nine values and order as measurement.LocationInfo; only mockingEnabled differs in name.
 */
data class LocationInfo(
    val altitude: Double?,
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Double?,
    val age: Long?,
    val mockingEnabled: Boolean?,
    val speed: Double?,
    val time: Long?,
    val provider: String?
)

/**
 * Wraps one flag; its measurement counterpart, LocationEnabledInfo, is the one section class
 * without toJsonString.
 */
data class LocationEnabled(val enabled: Boolean?)

/**
 * Matches measurement.SubscriptionInfo value for value in the same order, with id in the place of
 * subscription_id.
 */
data class SubscriptionInfo(
    val activeCount: Int?,
    val carrierName: String?,
    val dataRoaming: Int?,
    val displayName: String?,
    val id: Int?,
    val isDataSim: Boolean?,
    val isDefaultSim: Boolean?,
    val isSmsSim: Boolean?,
    val isVoiceSim: Boolean?,
    val mccmncList: String?,
    val networkId: String?,
    val slotIndex: Int?,
    val cardId: Int?,
    val isEmbedded: Boolean?,
    val activeDataId: Int?
)

/**
 * The order differs from TelephonyStateInfo: isSlicingSupported is fifth here, while
 * capability_slicing_supported is last there, so the two must be matched by name, not position;
 * the first four are nullable here only.
 */
data class TelephonyState(
    val callState: Int?,
    val dataActivity: Int?,
    val dataState: Int?,
    val isNetworkRoaming: Boolean?,
    val isSlicingSupported: Boolean?,
    val networkId: String?,
    val networkIdSim: String?,
    val networkName: String?,
    val networkNameSim: String?,
    val networkTypeInt: Int?,
    val voiceNetworkTypeInt: Int?,
    val activeModemCount: Int?,
    val supportedModemCount: Int?,
    val isDataCapable: Boolean?,
    val isDataConnectionAllowed: Boolean?,
    val dataDisabledReasons: String?
)

/**
 * isAppInactive comes first here, while is_app_inactive is fourth in AppStandbyInfo.
 */
data class AppStandby(
    val isAppInactive: Boolean?,
    val foregroundAppProcess: Boolean?,
    val isDeviceIdle: Boolean?,
    val isPowerSaveMode: Boolean?,
    val bucket: Int?
)

/**
 * In the same order as measurement.WifiInfo, with freq and fq where that class has frequency and
 * freq.
 */
data class WifiInfo(
    val bssid: String?,
    val freq: Int?,
    val ssid: String?,
    val hiddenSsid: Boolean?,
    val linkSpeed: Int?,
    val rssi: Int?,
    val ip: Int?,
    val supplicantState: String?,
    val capabilities: String?,
    val centerFq0: Int?,
    val centerFq1: Int?,
    val channelWidth: Int?,
    val fq: Int?,
    val is80211mc: Boolean?,
    val passpoint: Boolean?,
    val level: Int?,
    val operatorName: String?,
    val venueName: String?,
    val scanAge: Long?,
    val wifiOn: Boolean?,
    val standard: Int?,
    val subscriptionId: Int?
)

/**
 * Same order as measurement.DhcpInfo, with ip and leaseDuration in the places of dhcp_ip and
 * lease_dur; addresses stay raw Int values.
 */
data class DhcpInfo(
    val dns1: Int?,
    val dns2: Int?,
    val gateway: Int?,
    val ip: Int?,
    val leaseDuration: Int?,
    val netmask: Int?,
    val serverAddress: Int?
)

/**
 * The order differs from NetworkCapabilitiesInfo: here the not-flags follow isXcapAvailable, while
 * there is_not_congested through is_not_vpn sit between is_mms_reachable and is_rcs_reachable;
 * names here say Available where the keys say reachable.
 */
data class NetworkCapabilities(
    val isCaptivePortal: Boolean?,
    val isCbsAvailable: Boolean?,
    val isDunAvailable: Boolean?,
    val isEimsAvailable: Boolean?,
    val isForegroundApps: Boolean?,
    val isFotaAvailable: Boolean?,
    val isIaAvailable: Boolean?,
    val isImsAvailable: Boolean?,
    val isInternetAvailable: Boolean?,
    val isMmsAvailable: Boolean?,
    val isRcsAvailable: Boolean?,
    val isSuplAvailable: Boolean?,
    val isWifiP2pAvailable: Boolean?,
    val isXcapAvailable: Boolean?,
    val isNotCongested: Boolean?,
    val isNotMetered: Boolean?,
    val isNotRestricted: Boolean?,
    val isNotRoaming: Boolean?,
    val isNotSuspended: Boolean?,
    val isNotVpn: Boolean?,
    val isTrusted: Boolean?,
    val isValidated: Boolean?,
    val isTransportBluetooth: Boolean?,
    val isTransportCellular: Boolean?,
    val isTransportEthernet: Boolean?,
    val isTransportLowpan: Boolean?,
    val isTransportVpn: Boolean?,
    val isTransportWifi: Boolean?,
    val isTransportWifiAware: Boolean?,
    val upstreamBandwidthKbps: Int?,
    val downstreamBandwidthKbps: Int?,
    val isNetworkEnterprise: Boolean?,
    val isConnectedToHeadUnit: Boolean?
)

/**
 * health comes third here but seventh in measurement.BatteryInfo, whose order is level, scale,
 * plugged, status, technology, temperature, health, voltage, present.
 */
data class BatteryInfo(
    val level: Int?,
    val scale: Int?,
    val health: Int?,
    val plugged: Int?,
    val status: Int?,
    val tech: String?,
    val temp: Int?,
    val volt: Int?,
    val present: Boolean?
)

/**
 * Same nine values and order as measurement.GsmCellInfo, without the gsm_ prefix.
 */
data class GsmCellInfo(
    val cid: Int?, val lac: Int?, val mcc: Int?, val mnc: Int?, val arfcn: Int?,
    val bsic: Int?, val asu: Int?, val dbm: Int?, val level: Int?
)

/**
 * The order differs from measurement.LteCellInfo: here mcc precedes mnc and rsrq and rssnr come
 * before dbm and level, while there lte_mnc precedes lte_mcc and lte_dbm and lte_level precede
 * lte_rsrq.
 */
data class LteCellInfo(
    val ci: Int?, val pci: Int?, val tac: Int?, val mcc: Int?, val mnc: Int?, val earfcn: Int?, val asu: Int?,
    val rsrq: Int?, val rssnr: Int?, val dbm: Int?, val level: Int?, val timingAdvance: Int?, val ciConnectionStatus: Int?
)

/**
 * Same order as measurement.CdmaCellInfo; lat and lng are Int, not Double like LocationInfo's
 * coordinates.
 */
data class CdmaCellInfo(
    val bsid: Int?, val sysId: Int?, val netId: Int?, val lat: Int?, val lng: Int?, val asu: Int?, val dbm: Int?,
    val ecio: Int?, val level: Int?, val evdoDbm: Int?, val evdoEcio: Int?, val evdoLevel: Int?, val evdoSnr: Int?
)

/**
 * Same order as measurement.WcdmaCellInfo, where asu, dbm and level are written with a cs_wcdma_
 * prefix.
 */
data class WcdmaCellInfo(
    val cid: Int?, val lac: Int?, val mcc: Int?, val mnc: Int?, val psc: Int?,
    val uarfcn: Int?, val asu: Int?, val dbm: Int?, val level: Int?
)

/**
 * Same order as measurement.SimCarrierInfo, without the sim_ prefix.
 */
data class SimCarrierInfo(val carrierId: Int?, val carrierName: String?, val specificCarrierId: Int?, val specificCarrierName: String?)

/**
 * Same order as measurement.LteSignalInfo, whose keys add lte_ before and _reflection after these
 * names.
 */
data class LteSignalInfo(val rsrp: Int?, val rsrq: Int?, val rssnr: Int?, val cqi: Int?)

/**
 * screenOn and screenLocked match is_screen_on and is_screen_locked in order.
 */
data class ScreenInfo(val screenOn: Boolean?, val screenLocked: Boolean?)

/**
 * Same order as measurement.EsimInfo; osVersion is text and the card id an Int.
 */
data class EsimInfo(val isEsimEnabled: Boolean?, val osVersion: String?, val cardIdForDefaultEuicc: Int?)

/**
 * gsmSignalStrength comes before gsmBitErrorRate here, the reverse of measurement.SignalInfo, so
 * the two must be matched by name, not position.
 */
data class SignalInfo(
    val gsmSignalStrength: Int?, val gsmBitErrorRate: Int?, val cdmaDbm: Int?, val cdmaEcio: Int?,
    val evdoDbm: Int?, val evdoEcio: Int?, val evdoSnr: Int?, val strengthString: String?, val strengthTime: Long?
)

/**
 * Same order as measurement.DisplayNetworkInfo: two Int type codes and a Long update time.
 */
data class DisplayNetworkInfo(val networkType: Int?, val overrideNetworkType: Int?, val updateTime: Long?)

/**
 * ips is one String, not a list, as last_public_ips is in the measurement class.
 */
data class PublicIpInfo(val lastPublicIp: String?, val timestamp: Long?, val ips: String?)

/**
 * Same two values as measurement.PhysicalChannelInfo: a configuration String and its Long
 * timestamp.
 */
data class PhysicalChannelInfo(val configString: String?, val configTimestamp: Long?)

/**
 * Same counters in the same order as measurement.DataTrafficInfo, but without defaults or JSON
 * parsing; TelephonySnapshot.dataTrafficInfo resolves to this class because it sits in the same
 * package.
 */
data class DataTrafficInfo(
    val txBytesWifiDelta: Long?, val rxBytesWifiDelta: Long?, val txBytesCellDelta: Long?, val rxBytesCellDelta: Long?,
    val interval: Long?,
    val txDropsWifiDelta: Long?, val txPacketsWifiDelta: Long?, val txDropsCellDelta: Long?, val txPacketsCellDelta: Long?,
    val rxDropsWifiDelta: Long?, val rxPacketsWifiDelta: Long?, val rxDropsCellDelta: Long?, val rxPacketsCellDelta: Long?,
    val txDropsWifiTot: Long?, val txPacketsWifiTot: Long?, val txDropsCellTot: Long?, val txPacketsCellTot: Long?,
    val rxDropsWifiTot: Long?, val rxPacketsWifiTot: Long?, val rxDropsCellTot: Long?, val rxPacketsCellTot: Long?,
    val rxBytesCellTot: Long?, val rxBytesWifiTot: Long?, val txBytesCellTot: Long?, val txBytesWifiTot: Long?
)

/** The result of one UDP ping test: its name and its events as text. */
data class UdppRecord(val testName: String?, val events: String?)
