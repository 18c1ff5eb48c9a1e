/*
 * Every class here except LocationEnabledInfo inherits toJsonString, so the shared Gson writes its
 * field names as keys unless SerializedName gives another, and skips null fields; renaming a
 * property therefore renames its key. Non-null Int and Boolean properties, such as is_manual and
 * is_roaming in ServiceStateInfo, appear in every output, while nullable ones appear only when
 * set. The model package holds camel-case counterparts in which every value may be null, so
 * whatever converts between them has to supply the non-null ones.
 */
package measurement

import com.google.gson.annotations.SerializedName

// The sections of a TelephonySnapshot. Each property is named as its JSON key.

data class ServiceStateInfo(
    val is_manual: Boolean,
    val operator_alpha_long: String?,
    val operator_numeric: String?,
    val is_roaming: Boolean,
    val state: Int?,
    val is_using_carrier_aggregation: Boolean?,
    val service_state_content: String?,
    val cell_bandwidths: String?,
    val service_state_update_time: Long?,
    val network_registration_info: String?
) : JsonSection

/**
 * The three permission results are non-null Int and so always written;
 * has_access_background_location is left out when null.
 */
data class PermissionState(
    val has_read_phone_state: Int,
    val has_fine_location: Int,
    val has_coarse_location: Int,
    val has_access_background_location: Int?
) : JsonSection

/**
 * Coordinates, accuracy and speed are Double; if every value is null, toJsonString writes just {}.
 */
data class LocationInfo(
    val altitude: Double?,
    val latitude: Double?,
    val longitude: Double?,
    val accuracy: Double?,
    val age: Long?,
    val mocking_enabled: Boolean?,
    val speed: Double?,
    val time: Long?,
    val provider: String?
) : JsonSection

/**
 * Unlike its neighbours it does not implement JsonSection and has no toJsonString.
 */
data class LocationEnabledInfo(val location_enabled: Boolean?)

/**
 * mccmnc_list and network_id are text; ids, the slot index and the card id are Int, each left out
 * when null.
 */
data class SubscriptionInfo(
    val active_count: Int?,
    val carrier_name: String?,
    val data_roaming: Int?,
    val display_name: String?,
    val subscription_id: Int?,
    val is_data_sim: Boolean?,
    val is_default_sim: Boolean?,
    val is_sms_sim: Boolean?,
    val is_voice_sim: Boolean?,
    val mccmnc_list: String?,
    val network_id: String?,
    val slot_index: Int?,
    val card_id: Int?,
    val is_embedded: Boolean?,
    val active_data_id: Int?
) : JsonSection

/**
 * call_state, data_activity, data_state and is_network_roaming are non-null and always written;
 * capability_slicing_supported comes last, after data_disabled_reasons.
 */
data class TelephonyStateInfo(
    val call_state: Int,
    val data_activity: Int,
    val data_state: Int,
    val is_network_roaming: Boolean,
    val network_operator: String?,
    val sim_operator: String?,
    val network_operator_name: String?,
    val sim_operator_name: String?,
    val network_type: Int?,
    val voice_network_type: Int?,
    val active_modem_count: Int?,
    val supported_modem_count: Int?,
    val is_data_capable: Boolean?,
    val is_data_connection_allowed: Boolean?,
    val data_disabled_reasons: String?,
    val capability_slicing_supported: Boolean?
) : JsonSection

/**
 * app_standby_bucket is a plain Int; the other four are flags, each dropped from the text when
 * null.
 */
data class AppStandbyInfo(
    val foreground_app_process: Boolean?,
    val is_device_idle: Boolean?,
    val is_power_save_mode: Boolean?,
    val is_app_inactive: Boolean?,
    val app_standby_bucket: Int?
) : JsonSection

/**
 * Carries both frequency and freq, and both center_fq_0 and center_fq_1; wifi_standard is an Int
 * code that WifiStandard.fromValue can turn into a constant, giving UNKNOWN for codes it lacks.
 */
data class WifiInfo(
    val bssid: String?,
    val frequency: Int?,
    val ssid: String?,
    val is_hidden_ssid: Boolean?,
    val link_psd: Int?,
    val rssi: Int?,
    val ip: Int?,
    val supplicant_state: String?,
    val capabilities: String?,
    val center_fq_0: Int?,
    val center_fq_1: Int?,
    val channel_width: Int?,
    val freq: Int?,
    val is_80211mc_responder: Boolean?,
    val is_passpoint: Boolean?,
    val level: Int?,
    val operator_name: String?,
    val venue_name: String?,
    val scan_age: Long?,
    val wifi_on: Boolean?,
    val wifi_standard: Int?,
    val subscription_id: Int?
) : JsonSection

/**
 * Addresses, netmask and lease time are raw Int values, so they travel as JSON numbers, not dotted
 * text.
 */
data class DhcpInfo(
    val dns1: Int?,
    val dns2: Int?,
    val gateway: Int?,
    val dhcp_ip: Int?,
    val lease_dur: Int?,
    val netmask: Int?,
    val server_address: Int?
) : JsonSection

/**
 * Gson keeps each key exactly as spelled, so is_eims_emergencyReachable is written with its
 * capital R.
 */
data class NetworkCapabilitiesInfo(
    val is_captive_portal: Boolean?,
    val is_cbs_reachable: Boolean?,
    val is_dun_emergency_reachable: Boolean?,
    val is_eims_emergencyReachable: Boolean?,
    val is_running_foreground: Boolean?,
    val is_fota_reachable: Boolean?,
    val is_ia_reachable: Boolean?,
    val is_ims_reachable: Boolean?,
    val is_internet_reachable: Boolean?,
    val is_mms_reachable: Boolean?,
    val is_not_congested: Boolean?,
    val is_not_metered: Boolean?,
    val is_not_restricted: Boolean?,
    val is_not_roaming: Boolean?,
    val is_not_suspended: Boolean?,
    val is_not_vpn: Boolean?,
    val is_rcs_reachable: Boolean?,
    val is_supl_reachable: Boolean?,
    val is_trusted: Boolean?,
    val is_validated: Boolean?,
    val is_wifi_p2p_reachable: Boolean?,
    val is_xcap_reachable: Boolean?,
    val is_transport_bluetooth: Boolean?,
    val is_transport_cellular: Boolean?,
    val is_transport_ethernet: Boolean?,
    val is_transport_lowpan: Boolean?,
    val is_transport_vpn: Boolean?,
    val is_transport_wifi: Boolean?,
    val is_transport_wifi_aware: Boolean?,
    val upstream_bandwidth_kbps: Int?,
    val downstream_bandwidth_kbps: Int?,
    val is_network_enterprise: Boolean?,
    val is_connected_to_head_unit: Boolean?
) : JsonSection

data class BatteryInfo(
    @field:SerializedName("current_battery_level") val currentBatteryLevel: Int?,
    @field:SerializedName("current_battery_scale") val currentBatteryScale: Int?,
    @field:SerializedName("current_battery_plugged") val currentBatteryPlugged: Int?,
    @field:SerializedName("current_battery_status") val currentBatteryStatus: Int?,
    @field:SerializedName("current_battery_technology") val currentBatteryTechnology: String?,
    @field:SerializedName("current_battery_temperature") val currentBatteryTemperature: Int?,
    @field:SerializedName("current_battery_health") val currentBatteryHealth: Int?,
    @field:SerializedName("current_battery_voltage") val currentBatteryVoltage: Int?,
    @field:SerializedName("current_battery_present") val currentBatteryPresent: Boolean?
) : JsonSection

/**
 * Every key starts with gsm_, keeping these values apart from the other radio sections' keys.
 */
data class GsmCellInfo(
    val gsm_cid: Int?,
    val gsm_lac: Int?,
    val gsm_mcc: Int?,
    val gsm_mnc: Int?,
    val gsm_arfcn: Int?,
    val gsm_bsic: Int?,
    val gsm_asu: Int?,
    val gsm_dbm: Int?,
    val gsm_level: Int?
) : JsonSection

/**
 * No rsrp key is here; lte_rsrp_reflection lives in LteSignalInfo instead.
 */
data class LteCellInfo(
    val lte_ci: Int?,
    val lte_pci: Int?,
    val lte_tac: Int?,
    val lte_mnc: Int?,
    val lte_mcc: Int?,
    val lte_earfcn: Int?,
    val lte_asu: Int?,
    val lte_dbm: Int?,
    val lte_level: Int?,
    val lte_rsrq: Int?,
    val lte_rssnr: Int?,
    val lte_timing_advance: Int?,
    val lte_cell_info_connection_status: Int?
) : JsonSection

/**
 * cdma_lat and cdma_lng are Int, unlike LocationInfo's Double coordinates; cdma_dbm and cdma_ecio
 * are also keys of SignalInfo.
 */
data class CdmaCellInfo(
    val cdma_bsid: Int?,
    val cdma_sys_id: Int?,
    val cdma_net_id: Int?,
    val cdma_lat: Int?,
    val cdma_lng: Int?,
    val cdma_asu: Int?,
    val cdma_dbm: Int?,
    val cdma_ecio: Int?,
    val cdma_level: Int?,
    val cdma_evdo_dbm: Int?,
    val cdma_evdo_ecio: Int?,
    val cdma_evdo_level: Int?,
    val cdma_evdo_snr: Int?
) : JsonSection

/**
 * The identity keys use the wcdma_ prefix, while the three signal keys use cs_wcdma_.
 */
data class WcdmaCellInfo(
    val wcdma_cid: Int?,
    val wcdma_lac: Int?,
    val wcdma_mcc: Int?,
    val wcdma_mnc: Int?,
    val wcdma_psc: Int?,
    val wcdma_uarfcn: Int?,
    val cs_wcdma_asu: Int?,
    val cs_wcdma_dbm: Int?,
    val cs_wcdma_level: Int?
) : JsonSection

/**
 * Carries both the carrier and the specific carrier, each as an Int id with its name.
 */
data class SimCarrierInfo(
    val sim_carrier_id: Int?,
    val sim_carrier_name: String?,
    val sim_specific_carrier_id: Int?,
    val sim_specific_carrier_name: String?
) : JsonSection

/**
 * Each key ends in _reflection, so none collides with the lte_rsrq and lte_rssnr keys of
 * LteCellInfo.
 */
data class LteSignalInfo(
    val lte_rsrp_reflection: Int?,
    val lte_rsrq_reflection: Int?,
    val lte_rssnr_reflection: Int?,
    val lte_cqi_reflection: Int?
) : JsonSection

/**
 * ScreenInfo(true, null).toJsonString() gives {"is_screen_on":true}; the null lock state is left
 * out.
 */
data class ScreenInfo(val is_screen_on: Boolean?, val is_screen_locked: Boolean?) : JsonSection

/**
 * The card id is an Int, like card_id in SubscriptionInfo; esim_os_version is text.
 */
data class EsimInfo(
    val esim_is_enabled: Boolean?,
    val esim_os_version: String?,
    val esim_card_id_for_default_euicc: Int?
) : JsonSection

/** DEVICE_SETTINGS: the one section written with upper-case keys. */
data class TelephonyFlags(
    @field:SerializedName("IS_DATA_ENABLED") val is_data_enabled: Boolean?,
    @field:SerializedName("PREFERRED_NETWORK_MODE") val preferred_network_mode: Int?,
    @field:SerializedName("IS_ADAPTIVE_CONNECTIVITY_ENABLED") val is_adaptive_connectivity_enabled: Boolean?
) : JsonSection

/**
 * gsm_bit_error_rate is declared before gsm_signal_strength; signal_strength_string carries text
 * and signal_strength_time a Long beside the Int readings.
 */
data class SignalInfo(
    val gsm_bit_error_rate: Int?,
    val gsm_signal_strength: Int?,
    val cdma_dbm: Int?,
    val cdma_ecio: Int?,
    val evdo_dbm: Int?,
    val evdo_ecio: Int?,
    val evdo_snr: Int?,
    val signal_strength_string: String?,
    val signal_strength_time: Long?
) : JsonSection

/**
 * Both network types are raw Int codes, suffixed _int, with a Long update time.
 */
data class DisplayNetworkInfo(
    val display_network_type_int: Int?,
    val display_override_network_type_int: Int?,
    val display_network_type_update_time: Long?
) : JsonSection

/**
 * last_public_ips is one String, not a JSON array, beside the latest address and its Long
 * timestamp.
 */
data class PublicIpInfo(
    val last_public_ip: String?,
    val last_public_ip_timestamp: Long?,
    val last_public_ips: String?
) : JsonSection

/**
 * The channel configuration is stored as one String with a Long timestamp.
 */
data class PhysicalChannelInfo(
    val physical_channel_config_string: String?,
    val physical_channel_config_timestamp: Long?
) : JsonSection
