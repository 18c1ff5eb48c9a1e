package telemetry.report

import androidx.appcompat.R.style

import measurement.AppStandbyInfo
import measurement.BatteryInfo
import measurement.CdmaCellInfo
import measurement.DataTrafficInfo
import measurement.DhcpInfo
import measurement.DisplayNetworkInfo
import measurement.EsimInfo
import measurement.GsmCellInfo
import measurement.LocationEnabledInfo
import measurement.LocationInfo
import measurement.LteCellInfo
import measurement.LteSignalInfo
import measurement.NetworkCapabilitiesInfo
import measurement.PermissionState
import measurement.PhysicalChannelInfo
import measurement.PublicIpInfo
import measurement.ScreenInfo
import measurement.ServiceStateInfo
import measurement.SignalInfo
import measurement.SimCarrierInfo
import measurement.SubscriptionInfo
import measurement.TelephonyFlags
import measurement.TelephonySnapshot
import measurement.TelephonyStateInfo
import measurement.TracerouteReport
import measurement.WcdmaCellInfo
import measurement.WifiInfo

import payload.Payload

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// kind 0 handles device snapshots, any other value handles traceroute reports
class ReportJsonCodec(val kind: Int) : JsonCodec() {

    /**
     * kind only chooses a branch, and any value other than 0 takes the traceroute path. The
     * payload is then cast to the matching type, so passing the other payload type throws
     * ClassCastException instead of encoding.
     */
    override fun encode(payload: Payload): JSONObject = when (kind) {
        0 -> deviceReportToJson(payload as TelephonySnapshot)
        else -> tracerouteToJson(payload as TracerouteReport)
    }

    /**
     * The JSON is parsed as whatever kind says, with no check of its shape. With kind 0 a
     * traceroute object fails on the first required device key.
     */
    override fun decode(json: JSONObject): Payload = when (kind) {
        0 -> parseDeviceReport(json)
        else -> {
            val base = parseBase(json)
            // optString returns the stored value as text whether it was written as an array or as
            // a string. The JSONArray constructor throws JSONException when that text is not an
            // array. TRACEROUTE and TR_EVENTS are therefore required for a traceroute to decode,
            // while TR_ENDPOINT and TR_IP_ADDRESS may be absent.
            TracerouteReport(
                id = base.id,
                taskId = base.taskId,
                taskName = base.taskName,
                jobType = base.jobType,
                dataEndpoint = base.dataEndpoint,
                time = base.time,
                traceroute = JSONArray(json.optString("TRACEROUTE")),
                events = JSONArray(json.optString("TR_EVENTS")),
                endpoint = json.optString("TR_ENDPOINT"),
                ipAddress = json.optString("TR_IP_ADDRESS")
            )
        }
    }

    /**
     * Rebuilds a TelephonySnapshot from the object deviceReportToJson produces. Required top-level
     * keys throw JSONException out of this method. Each nested section is optional and becomes
     * null when its text is blank or does not parse.
     */
    @Throws(JSONException::class)
    fun parseDeviceReport(json: JSONObject): TelephonySnapshot {
        val base = parseBase(json)
        // These top-level reads use the throwing getters of org.json. A report missing any of
        // these ten keys, or holding one with an unusable type, makes parseDeviceReport throw
        // instead of returning a partial snapshot. No section below is parsed in that case.
        val deviceSdkInt = json.getString("device_sdk_int")
        // Each key fills the same field deviceReportToJson writes it from: ANDROID_VRS goes to
        // androidVersionName, app_version to appVersion, CLIENT_VRS_CODE to clientVrsCode and
        // DC_VRS_CODE to versionCode. Rename a key on both sides together.
        val androidVersionName = json.getString("ANDROID_VRS")
        val appVersion = json.getString("app_version")
        // CLIENT_VRS_CODE is the only Long here. getLong also accepts a numeric string and drops
        // any fraction, so 42.9 reads as 42.
        val clientVrsCode = json.getLong("CLIENT_VRS_CODE")
        val versionCode = json.getString("DC_VRS_CODE")
        val dbVrsCode = json.getInt("DB_VRS_CODE")
        val reportConfigRevision = json.getInt("REPORT_CONFIG_REVISION")
        val reportConfigId = json.getInt("REPORT_CONFIG_ID")
        val configHash = json.getString("CONFIG_HASH")
        val cohortId = json.getString("COHORT_ID")

        // CELLS_INFO is carried as raw text and never parsed here, so its content is not checked
        // on decode.
        val cellsInfo = style.t(json, "CELLS_INFO")
        // NETWORK_CONNECTION_TYPE is optional: a missing key, or a value that cannot be read as a
        // number, gives -1.
        val networkConnectionType = json.optInt("NETWORK_CONNECTION_TYPE", -1)

        // Every nested section travels as JSON text inside the report rather than as a nested
        // object, for example "SERVICE_STATE": "{\"is_manual\":false,\"is_roaming\":true,...}". A
        // null or blank lookup leaves the section null. Any JSONException while parsing that text
        // or reading one of its fields also turns this section alone into null. One damaged
        // section therefore never rejects the whole report, and every section below follows the
        // same rule.
        val serviceState = style.t(json, "SERVICE_STATE")?.takeIf{it.isNotBlank()}?.let {
            try {
                val serviceStateJson = JSONObject(it)
                // is_manual and is_roaming use getBoolean, which throws when the key is missing or
                // not a boolean. Either case sets the entire service state to null, not just that
                // one field.
                val isManual = serviceStateJson.getBoolean("is_manual")
                val operatorAlphaLong =  style.t(serviceStateJson, "operator_alpha_long")
                val operatorNumeric = style.t(serviceStateJson, "operator_numeric")
                val isRoaming = serviceStateJson.getBoolean("is_roaming")
                val state = style.r(serviceStateJson, "state")

                val isUsingCarrierAggregation = style.o(serviceStateJson, "is_using_carrier_aggregation")
                val serviceStateContent = style.t(serviceStateJson, "service_state_content")
                val cellBandwidths = style.t(serviceStateJson, "cell_bandwidths")

                val serviceStateUpdateTime = style.s(serviceStateJson, "service_state_update_time")
                val networkRegistrationInfo = style.t(serviceStateJson, "network_registration_info")

                ServiceStateInfo(
                    is_manual = isManual,
                    operator_alpha_long = operatorAlphaLong,
                    operator_numeric = operatorNumeric,
                     is_roaming = isRoaming,
                    state = state,

                    is_using_carrier_aggregation = isUsingCarrierAggregation,
                    service_state_content = serviceStateContent,
                    cell_bandwidths = cellBandwidths,

                    service_state_update_time = serviceStateUpdateTime,
                    network_registration_info = networkRegistrationInfo
                )
            } catch (e: JSONException) {
                null
            }
        }

        val permissionState = style.t(json, "PERMISSION_STATE")?.takeIf{it.isNotBlank()}?.let {
            try {
                val permissionJson = JSONObject(it)
                // These three flags use getInt, so each must be present and numeric. If any one
                // fails, permissionState is null even when the other fields are fine.
                val hasReadPhoneState = permissionJson.getInt("has_read_phone_state")
                val hasFineLocation = permissionJson.getInt("has_fine_location")
                val hasCoarseLocation = permissionJson.getInt("has_coarse_location")
                val hasAccessBackgroundLocation = style.r(permissionJson, "has_access_background_location")

                PermissionState(
                    has_read_phone_state = hasReadPhoneState,
                    has_fine_location = hasFineLocation,
                    has_coarse_location = hasCoarseLocation,
                    has_access_background_location = hasAccessBackgroundLocation
                )
            } catch (e: JSONException) {
                e.toString()
                null
            }
        }

        val locationData = style.t(json, "LOCATION_DATA")?.takeIf{it.isNotBlank()}?.let {
            try {
                val locationDataJson = JSONObject(it)
                // Location values are read individually. A parse failure of the section text makes
                // the whole location null rather than leaving some coordinates unset.
                val altitude = style.p(locationDataJson, "altitude")
                val latitude = style.p(locationDataJson, "latitude")
                val longitude = style.p(locationDataJson, "longitude")
                val accuracy = style.p(locationDataJson, "accuracy")
                val age = style.s(locationDataJson, "age")
                val mockingEnabled = style.o(locationDataJson, "mocking_enabled")
                val speed = style.p(locationDataJson, "speed")
                val time = style.s(locationDataJson, "time")
                val provider = style.t(locationDataJson, "provider")

                LocationInfo(
                    altitude = altitude,
                    latitude = latitude,
                    longitude = longitude,
                    accuracy = accuracy,
                    age = age,
                    mocking_enabled = mockingEnabled,
                    speed = speed,
                    time = time,
                    provider = provider
                )
            } catch (e: JSONException) {
                null
            }
        }

        // Only location_enabled is read, which is the single key deviceReportToJson puts into
        // LOCATION_SETTINGS.
        val locationSettings = style.t(json, "LOCATION_SETTINGS")?.takeIf{it.isNotBlank()}?.let {
            try {
                val locationSettingsJson = JSONObject(it)
                val locationEnabled = style.o(locationSettingsJson, "location_enabled")

                LocationEnabledInfo(
                    location_enabled = locationEnabled
                )
            } catch (e: JSONException) {
                null
            }
        }

        val subscriptionInfo = style.t(json, "SUBSCRIPTIONS")?.takeIf{it.isNotBlank()}?.let {
            try {
                val jsonObj = JSONObject(it)
                val activeCount = style.r(jsonObj, "active_count")
                val carrierName = style.t(jsonObj, "carrier_name")
                val dataRoaming = style.r(jsonObj, "data_roaming")
                val displayName = style.t(jsonObj, "display_name")
                val subscriptionId = style.r(jsonObj, "subscription_id")

                val isDataSim = style.o(jsonObj, "is_data_sim")
                val isDefaultSim = style.o(jsonObj, "is_default_sim")
                val isSmsSim = style.o(jsonObj, "is_sms_sim")
                val isVoiceSim = style.o(jsonObj, "is_voice_sim")

                val mccmncList = style.t(jsonObj, "mccmnc_list")
                val networkId = style.t(jsonObj, "network_id")
                val slotIndex = style.r(jsonObj, "slot_index")
                val cardId = style.r(jsonObj, "card_id")
                val isEmbedded = style.o(jsonObj, "is_embedded")
                val activeDataId = style.r(jsonObj, "active_data_id")

                SubscriptionInfo(
                    active_count = activeCount,
                    carrier_name = carrierName,
                    data_roaming = dataRoaming,
                    display_name = displayName,
                    subscription_id = subscriptionId,
                    is_data_sim = isDataSim,
                    is_default_sim = isDefaultSim,
                    is_sms_sim = isSmsSim,
                    is_voice_sim = isVoiceSim,
                    mccmnc_list = mccmncList,
                    network_id = networkId,
                    slot_index = slotIndex,
                    card_id = cardId,
                    is_embedded = isEmbedded,
                    active_data_id = activeDataId
                )
            } catch (e: JSONException) {
                null
            }
        }

        val telephonyData = style.t(json, "TELEPHONY_DATA")?.takeIf { it.isNotBlank() }?.let {
            try {
                val jsonObj = JSONObject(it)
                // call_state, data_activity, data_state and is_network_roaming use the throwing
                // getters. Losing any of them drops the whole telephony section to null.
                val callState = jsonObj.getInt("call_state")
                val dataActivity = jsonObj.getInt("data_activity")
                val dataState = jsonObj.getInt("data_state")
                val isNetworkRoaming = jsonObj.getBoolean("is_network_roaming")
                val networkOperator = style.t(jsonObj, "network_operator")
                val simOperator = style.t(jsonObj, "sim_operator")
                val networkOperatorName = style.t(jsonObj, "network_operator_name")
                val simOperatorName = style.t(jsonObj, "sim_operator_name")
                val networkType = style.r(jsonObj, "network_type")
                val voiceNetworkType = style.r(jsonObj, "voice_network_type")
                val activeModemCount = style.r(jsonObj, "active_modem_count")
                val supportedModemCount = style.r(jsonObj, "supported_modem_count")
                val isDataCapable = style.o(jsonObj, "is_data_capable")
                val isDataConnectionAllowed = style.o(jsonObj, "is_data_connection_allowed")
                val dataDisabledReasons = style.t(jsonObj, "data_disabled_reasons")
                val capabilitySlicingSupported = style.o(jsonObj, "capability_slicing_supported")

                TelephonyStateInfo(
                    call_state = callState,
                    data_activity = dataActivity,
                    data_state = dataState,
                    is_network_roaming = isNetworkRoaming,
                    network_operator = networkOperator,
                    sim_operator = simOperator,
                    network_operator_name = networkOperatorName,
                    sim_operator_name = simOperatorName,
                    network_type = networkType,
                    voice_network_type = voiceNetworkType,
                    active_modem_count = activeModemCount,
                    supported_modem_count = supportedModemCount,
                    is_data_capable = isDataCapable,
                    is_data_connection_allowed = isDataConnectionAllowed,
                    data_disabled_reasons = dataDisabledReasons,
                    capability_slicing_supported = capabilitySlicingSupported
                )
            } catch (e: JSONException) {
                null
            }
        }

        // EXPERIMENTAL is passed through as raw text like CELLS_INFO. Only SYSTEM_STATUS is
        // parsed, into an AppStandbyInfo.
        val experimentalInfo = style.t(json, "EXPERIMENTAL")
        val systemStatus = style.t(json, "SYSTEM_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val foregroundAppProcess = style.o(obj, "foreground_app_process")
                val isDeviceIdle = style.o(obj, "is_device_idle")
                val isPowerSaveMode = style.o(obj, "is_power_save_mode")
                val isAppInactive = style.o(obj, "is_app_inactive")
                val appStandbyBucket = style.r(obj, "app_standby_bucket")

                AppStandbyInfo(
                    foreground_app_process = foregroundAppProcess,
                    is_device_idle = isDeviceIdle,
                    is_power_save_mode = isPowerSaveMode,
                    is_app_inactive = isAppInactive,
                    app_standby_bucket = appStandbyBucket
                )
            } catch (e: JSONException) {
                null
            }
        }

        val wifiInfo = style.t(json, "WIFI_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val wifiJson = JSONObject(it)
                val bssid = style.t(wifiJson, "bssid")
                val frequency = style.r(wifiJson, "frequency")
                val ssid = style.t(wifiJson, "ssid")
                val isHiddenSsid = style.o(wifiJson, "is_hidden_ssid")
                val linkPsd = style.r(wifiJson, "link_psd")
                val rssi = style.r(wifiJson, "rssi")
                val ip = style.r(wifiJson, "ip")
                val supplicantState = style.t(wifiJson, "supplicant_state")

                val capabilities = style.t(wifiJson, "capabilities")
                val centerFq0 = style.r(wifiJson, "center_fq_0")
                val centerFq1 = style.r(wifiJson, "center_fq_1")
                val channelWidth = style.r(wifiJson, "channel_width")

                val freq = style.r(wifiJson, "freq")
                val is80211mcResponder = style.o(wifiJson, "is_80211mc_responder")
                val isPasspoint = style.o(wifiJson, "is_passpoint")
                val level = style.r(wifiJson, "level")
                val operatorName = style.t(wifiJson, "operator_name")
                val venueName = style.t(wifiJson, "venue_name")

                val scanAge = style.s(wifiJson, "scan_age")
                val wifiOn = style.o(wifiJson, "wifi_on")
                val wifiStandard = style.r(wifiJson, "wifi_standard")

                val subscriptionId = style.r(wifiJson, "subscription_id")

                WifiInfo(
                    bssid = bssid,
                    frequency = frequency,
                    ssid = ssid,
                    is_hidden_ssid = isHiddenSsid,
                    link_psd = linkPsd,
                    rssi = rssi,
                    ip = ip,
                    supplicant_state = supplicantState,

                    capabilities = capabilities,
                    center_fq_0 = centerFq0,
                    center_fq_1 = centerFq1,
                    channel_width = channelWidth,

                    freq = freq,
                    is_80211mc_responder = is80211mcResponder,
                    is_passpoint = isPasspoint,

                    level = level,
                    operator_name = operatorName,
                    venue_name = venueName,

                    scan_age = scanAge,
                    wifi_on = wifiOn,

                    wifi_standard = wifiStandard,
                    subscription_id = subscriptionId
                )
            } catch (e: JSONException) {
                null
            }
        }

        val dhcpInfo = style.t(json, "DHCP_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val dhcpJson = JSONObject(it)
                val dns1 = style.r(dhcpJson, "dns1")
                val dns2 = style.r(dhcpJson, "dns2")
                val gateway = style.r(dhcpJson, "gateway")
                val dhcpIp = style.r(dhcpJson, "dhcp_ip")
                val leaseDur = style.r(dhcpJson, "lease_dur")
                val netmask = style.r(dhcpJson, "netmask")
                val serverAddress = style.r(dhcpJson, "server_address")

                DhcpInfo(
                    dns1 = dns1,
                    dns2 = dns2,
                    gateway = gateway,
                    dhcp_ip = dhcpIp,
                    lease_dur = leaseDur,
                    netmask = netmask,
                    server_address = serverAddress
                )
            } catch (e: JSONException) {
                null
            }
        }


        val networkCapabilityInfo = style.t(json, "NETWORK_CAPABILITY")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val isCaptivePortal = style.o(obj, "is_captive_portal")
                val isCbsReachable = style.o(obj, "is_cbs_reachable")
                val isDunEmergencyReachable = style.o(obj, "is_dun_emergency_reachable")

                // JSONObject keys are case-sensitive, so this mixed-case key must match the writer
                // of the section character for character, or the value is not found.
                val isEimsEmergencyReachable = style.o(obj, "is_eims_emergencyReachable")
                val isRunningForeground = style.o(obj, "is_running_foreground")
                val isFotaReachable = style.o(obj, "is_fota_reachable")

                val isIaReachable = style.o(obj, "is_ia_reachable")
                val isImsReachable = style.o(obj, "is_ims_reachable")
                val isInternetReachable = style.o(obj, "is_internet_reachable")

                val isMmsReachable = style.o(obj, "is_mms_reachable")
                val isNotCongested = style.o(obj, "is_not_congested")
                val isNotMetered = style.o(obj, "is_not_metered")

                val isNotRestricted = style.o(obj, "is_not_restricted")
                val isNotRoaming = style.o(obj, "is_not_roaming")
                val isNotSuspended = style.o(obj, "is_not_suspended")

                val isNotVpn = style.o(obj, "is_not_vpn")
                val isRcsReachable = style.o(obj, "is_rcs_reachable")
                val isSuplReachable = style.o(obj, "is_supl_reachable")

                val isTrusted = style.o(obj, "is_trusted")
                val isValidated = style.o(obj, "is_validated")
                val isWifiP2pReachable = style.o(obj, "is_wifi_p2p_reachable")

                val isXcapReachable = style.o(obj, "is_xcap_reachable")
                val isTransportBluetooth = style.o(obj, "is_transport_bluetooth")
                val isTransportCellular = style.o(obj, "is_transport_cellular")

                val isTransportEthernet = style.o(obj, "is_transport_ethernet")
                val isTransportLowpan = style.o(obj, "is_transport_lowpan")
                val isTransportVpn = style.o(obj, "is_transport_vpn")
                val isTransportWifi = style.o(obj, "is_transport_wifi")
                val isTransportWifiAware = style.o(obj, "is_transport_wifi_aware")

                val upstreamBandwidthKbps = style.r(obj, "upstream_bandwidth_kbps")
                val downstreamBandwidthKbps = style.r(obj, "downstream_bandwidth_kbps")

                val isNetworkEnterprise = style.o(obj, "is_network_enterprise")
                val isConnectedToHeadUnit = style.o(obj, "is_connected_to_head_unit")

                NetworkCapabilitiesInfo(
                    is_captive_portal = isCaptivePortal,
                    is_cbs_reachable = isCbsReachable,
                    is_dun_emergency_reachable = isDunEmergencyReachable,

                    is_eims_emergencyReachable = isEimsEmergencyReachable,
                    is_running_foreground = isRunningForeground,
                    is_fota_reachable = isFotaReachable,

                    is_ia_reachable = isIaReachable,
                    is_ims_reachable = isImsReachable,
                    is_internet_reachable = isInternetReachable,

                    is_mms_reachable = isMmsReachable,
                    is_not_congested = isNotCongested,
                    is_not_metered = isNotMetered,

                    is_not_restricted = isNotRestricted,
                    is_not_roaming = isNotRoaming,
                    is_not_suspended = isNotSuspended,

                    is_not_vpn = isNotVpn,
                    is_rcs_reachable = isRcsReachable,
                    is_supl_reachable = isSuplReachable,

                    is_trusted = isTrusted,
                    is_validated = isValidated,
                    is_wifi_p2p_reachable = isWifiP2pReachable,

                    is_xcap_reachable = isXcapReachable,
                    is_transport_bluetooth = isTransportBluetooth,
                    is_transport_cellular = isTransportCellular,

                    is_transport_ethernet = isTransportEthernet,
                    is_transport_lowpan = isTransportLowpan,
                    is_transport_vpn = isTransportVpn,

                    is_transport_wifi = isTransportWifi,
                    is_transport_wifi_aware = isTransportWifiAware,

                    upstream_bandwidth_kbps = upstreamBandwidthKbps,
                    downstream_bandwidth_kbps = downstreamBandwidthKbps,

                    is_network_enterprise = isNetworkEnterprise,
                    is_connected_to_head_unit = isConnectedToHeadUnit
                )
            } catch (e: JSONException) {
                null
            }
        }

        val batteryInfo = style.t(json, "BATTERY_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val batteryJson = JSONObject(it)
                val currentBatteryLevel = style.r(batteryJson, "current_battery_level")
                val currentBatteryScale = style.r(batteryJson, "current_battery_scale")
                val currentBatteryPlugged = style.r(batteryJson, "current_battery_plugged")
                val currentBatteryStatus = style.r(batteryJson, "current_battery_status")

                val currentBatteryTechnology = style.t(batteryJson, "current_battery_technology")
                val currentBatteryTemperature = style.r(batteryJson, "current_battery_temperature")
                val currentBatteryHealth = style.r(batteryJson, "current_battery_health")
                val currentBatteryVoltage = style.r(batteryJson, "current_battery_voltage")
                val currentBatteryPresent = style.o(batteryJson, "current_battery_present")

                BatteryInfo(
                    currentBatteryLevel = currentBatteryLevel,
                    currentBatteryScale = currentBatteryScale,
                    currentBatteryPlugged = currentBatteryPlugged,
                    currentBatteryStatus = currentBatteryStatus,
                    currentBatteryTechnology = currentBatteryTechnology,
                    currentBatteryTemperature = currentBatteryTemperature,
                    currentBatteryHealth = currentBatteryHealth,
                    currentBatteryVoltage = currentBatteryVoltage,
                    currentBatteryPresent = currentBatteryPresent
                )
            } catch (e: JSONException) {
                null
            }
        }

        val cellInfoGsm = style.t(json, "CELL_INFO_GSM")?.takeIf { it.isNotBlank() }?.let {
            try {
                val gsmJson = JSONObject(it)
                val gsmCid = style.r(gsmJson, "gsm_cid")
                val gsmLac = style.r(gsmJson, "gsm_lac")
                val gsmMcc = style.r(gsmJson, "gsm_mcc")
                val gsmMnc = style.r(gsmJson, "gsm_mnc")
                val gsmArfcn = style.r(gsmJson, "gsm_arfcn")
                val gsmBsic = style.r(gsmJson, "gsm_bsic")
                val gsmAsu = style.r(gsmJson, "gsm_asu")
                val gsmDbm = style.r(gsmJson, "gsm_dbm")
                val gsmLevel = style.r(gsmJson, "gsm_level")

                GsmCellInfo(
                    gsm_cid = gsmCid,
                    gsm_lac = gsmLac,
                    gsm_mcc = gsmMcc,
                    gsm_mnc = gsmMnc,
                    gsm_arfcn = gsmArfcn,
                    gsm_bsic = gsmBsic,
                    gsm_asu = gsmAsu,
                    gsm_dbm = gsmDbm,
                    gsm_level = gsmLevel
                )
            } catch (e: JSONException) {
                null
            }
        }

        val cellInfoLte = style.t(json, "CELL_INFO_LTE")?.takeIf { it.isNotBlank() }?.let {
            try {
                val lteJson = JSONObject(it)
                val lteCi = style.r(lteJson, "lte_ci")
                val ltePci = style.r(lteJson, "lte_pci")
                val lteTac = style.r(lteJson, "lte_tac")
                val lteMnc = style.r(lteJson, "lte_mnc")
                val lteMcc = style.r(lteJson, "lte_mcc")
                val lteEarfcn = style.r(lteJson, "lte_earfcn")
                val lteAsu = style.r(lteJson, "lte_asu")
                val lteDbm = style.r(lteJson, "lte_dbm")
                val lteLevel = style.r(lteJson, "lte_level")
                val lteRsrq = style.r(lteJson, "lte_rsrq")
                val lteRssnr = style.r(lteJson, "lte_rssnr")
                val lteTimingAdvance = style.r(lteJson, "lte_timing_advance")
                val lteCellInfoConnectionStatus = style.r(lteJson, "lte_cell_info_connection_status")

                LteCellInfo(
                    lte_ci = lteCi,
                    lte_pci = ltePci,
                    lte_tac = lteTac,
                    lte_mnc = lteMnc,
                    lte_mcc = lteMcc,
                    lte_earfcn = lteEarfcn,
                    lte_asu = lteAsu,
                    lte_dbm = lteDbm,
                    lte_level = lteLevel,
                    lte_rsrq = lteRsrq,
                    lte_rssnr = lteRssnr,
                    lte_timing_advance = lteTimingAdvance,
                    lte_cell_info_connection_status = lteCellInfoConnectionStatus
                )
            } catch (e: JSONException) {
                null
            }
        }

        val cellInfoCdma = style.t(json, "CELL_INFO_CDMA")?.takeIf { it.isNotBlank() }?.let {
            try {
                val cdmaJson = JSONObject(it)
                val cdmaBsid = style.r(cdmaJson, "cdma_bsid")
                val cdmaSysId = style.r(cdmaJson, "cdma_sys_id")
                val cdmaNetId = style.r(cdmaJson, "cdma_net_id")
                val cdmaLat = style.r(cdmaJson, "cdma_lat")
                val cdmaLng = style.r(cdmaJson, "cdma_lng")
                val cdmaAsu = style.r(cdmaJson, "cdma_asu")
                val cdmaDbm = style.r(cdmaJson, "cdma_dbm")
                val cdmaEcio = style.r(cdmaJson, "cdma_ecio")
                val cdmaLevel = style.r(cdmaJson, "cdma_level")
                val cdmaEvdoDbm = style.r(cdmaJson, "cdma_evdo_dbm")
                val cdmaEvdoEcio = style.r(cdmaJson, "cdma_evdo_ecio")
                val cdmaEvdoLevel = style.r(cdmaJson, "cdma_evdo_level")
                val cdmaEvdoSnr = style.r(cdmaJson, "cdma_evdo_snr")


                CdmaCellInfo(
                    cdma_bsid = cdmaBsid,
                    cdma_sys_id = cdmaSysId,
                    cdma_net_id = cdmaNetId,
                    cdma_lat = cdmaLat,
                    cdma_lng = cdmaLng,
                    cdma_asu = cdmaAsu,
                    cdma_dbm = cdmaDbm,
                    cdma_ecio = cdmaEcio,
                    cdma_level = cdmaLevel,
                    cdma_evdo_dbm = cdmaEvdoDbm,
                    cdma_evdo_ecio = cdmaEvdoEcio,
                    cdma_evdo_level = cdmaEvdoLevel,
                    cdma_evdo_snr = cdmaEvdoSnr
                )
            } catch (e: JSONException) {
                null
            }
        }

        val cellInfoWcdma = style.t(json, "CELL_INFO_WCDMA")?.takeIf { it.isNotBlank() }?.let {
            try {
                val wcdmaJson = JSONObject(it)
                val wcdmaCid = style.r(wcdmaJson, "wcdma_cid")
                val wcdmaLac = style.r(wcdmaJson, "wcdma_lac")
                val wcdmaMcc = style.r(wcdmaJson, "wcdma_mcc")
                val wcdmaMnc = style.r(wcdmaJson, "wcdma_mnc")
                val wcdmaPsc = style.r(wcdmaJson, "wcdma_psc")
                val wcdmaUarfcn = style.r(wcdmaJson, "wcdma_uarfcn")
                val csWcdmaAsu = style.r(wcdmaJson, "cs_wcdma_asu")
                val csWcdmaDbm = style.r(wcdmaJson, "cs_wcdma_dbm")
                val csWcdmaLevel = style.r(wcdmaJson, "cs_wcdma_level")


                WcdmaCellInfo(
                    wcdma_cid = wcdmaCid,
                    wcdma_lac = wcdmaLac,
                    wcdma_mcc = wcdmaMcc,
                    wcdma_mnc = wcdmaMnc,
                    wcdma_psc = wcdmaPsc,
                    wcdma_uarfcn = wcdmaUarfcn,
                    cs_wcdma_asu = csWcdmaAsu,
                    cs_wcdma_dbm = csWcdmaDbm,
                    cs_wcdma_level = csWcdmaLevel
                )
            } catch (e: JSONException) {
                null
            }
        }

        val simCarrier = style.t(json, "SIM_CARRIER")?.takeIf { it.isNotBlank() }?.let {
            try {
                val simCarrierJson = JSONObject(it)
                val simCarrierId = style.r(simCarrierJson, "sim_carrier_id")
                val simCarrierName = style.t(simCarrierJson, "sim_carrier_name")
                val simSpecificCarrierId = style.r(simCarrierJson, "sim_specific_carrier_id")
                val simSpecificCarrierName = style.t(simCarrierJson, "sim_specific_carrier_name")

                SimCarrierInfo(
                    sim_carrier_id = simCarrierId,
                    sim_carrier_name = simCarrierName,
                    sim_specific_carrier_id = simSpecificCarrierId,
                    sim_specific_carrier_name = simSpecificCarrierName
                )
            } catch (e: JSONException) {
                null
            }
        }

        val lteReflection = style.t(json, "LTE_REFLECTION")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val rsrp = style.r(obj, "lte_rsrp_reflection")
                val rsrq = style.r(obj, "lte_rsrq_reflection")
                val rssnr = style.r(obj, "lte_rssnr_reflection")
                val cqi = style.r(obj, "lte_cqi_reflection")
                LteSignalInfo(
                    lte_rsrp_reflection = rsrp,
                    lte_rsrq_reflection = rsrq,
                    lte_rssnr_reflection = rssnr,
                    lte_cqi_reflection = cqi
                )
            } catch (e: JSONException) {
                null
            }
        }

        val screenInfo = style.t(json, "SCREEN_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val isScreenOn = style.o(obj, "is_screen_on")
                val isScreenLocked = style.o(obj, "is_screen_locked")
                ScreenInfo(
                    is_screen_on = isScreenOn,
                    is_screen_locked = isScreenLocked
                )
            } catch (e: JSONException) {
                null
            }
        }

        val esimInfo = style.t(json, "ESIM_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val esimIsEnabled = style.o(obj, "esim_is_enabled")
                val esimOsVersion = style.t(obj, "esim_os_version")
                val esimCardIdForDefaultEuicc = style.r(obj, "esim_card_id_for_default_euicc")

                EsimInfo(
                    esim_is_enabled = esimIsEnabled,
                    esim_os_version = esimOsVersion,
                    esim_card_id_for_default_euicc = esimCardIdForDefaultEuicc
                )
            } catch (e: JSONException) {
                null
            }
        }

        // Keys in DEVICE_SETTINGS are upper case, unlike the other sections. Lookups are
        // case-sensitive, so they must stay upper case to match.
        val telephonyFlags = style.t(json, "DEVICE_SETTINGS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val settings = JSONObject(it)
                val isDataEnabled = style.o(settings, "IS_DATA_ENABLED")
                val preferredNetworkMode = style.r(settings, "PREFERRED_NETWORK_MODE")
                val isAdaptiveConn = style.o(settings, "IS_ADAPTIVE_CONNECTIVITY_ENABLED")

                TelephonyFlags(
                    is_data_enabled = isDataEnabled,
                    preferred_network_mode = preferredNetworkMode,
                    is_adaptive_connectivity_enabled = isAdaptiveConn
                )
            } catch (e: JSONException) {
                null
            }
        }

        val signalInfo = style.t(json, "SIGNAL_STRENGTH_FIELDS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val gsmBitErrorRate = style.r(obj, "gsm_bit_error_rate")
                val gsmSignalStrength = style.r(obj, "gsm_signal_strength")
                val cdmaDbm = style.r(obj, "cdma_dbm")
                val cdmaEcio = style.r(obj, "cdma_ecio")
                val evdoDbm = style.r(obj, "evdo_dbm")
                val evdoEcio = style.r(obj, "evdo_ecio")
                val evdoSnr = style.r(obj, "evdo_snr")
                val signalStrengthString = style.t(obj, "signal_strength_string")
                val signalStrengthTime = style.s(obj, "signal_strength_time")
                SignalInfo(
                    gsm_bit_error_rate = gsmBitErrorRate,
                    gsm_signal_strength = gsmSignalStrength,
                    cdma_dbm = cdmaDbm,
                    cdma_ecio = cdmaEcio,
                    evdo_dbm = evdoDbm,
                    evdo_ecio = evdoEcio,
                    evdo_snr = evdoSnr,
                    signal_strength_string = signalStrengthString,
                    signal_strength_time = signalStrengthTime
                )
            } catch (e: JSONException) {
                null
            }
        }

        // DATA_USAGE is neither filtered for blank text nor wrapped in a catch here.
        // DataTrafficInfo.fromJsonString alone decides what a missing or malformed value becomes,
        // and a JSONException escaping it would fail the whole report.
        val dataUsage = DataTrafficInfo.fromJsonString(style.t(json, "DATA_USAGE"))

        val telephonyDisplayInfo = style.t(json, "TELEPHONY_DISPLAY_INFO")
            ?.takeIf { it.isNotBlank() }
            ?.let {
                try {
                    val obj = JSONObject(it)
                    val displayNetworkTypeInt = style.r(obj, "display_network_type_int")
                    val displayOverrideNetworkTypeInt =
                        style.r(obj, "display_override_network_type_int")
                    val displayNetworkTypeUpdateTime =
                        style.s(obj, "display_network_type_update_time")
                    DisplayNetworkInfo(
                        display_network_type_int = displayNetworkTypeInt,
                        display_override_network_type_int = displayOverrideNetworkTypeInt,
                        display_network_type_update_time = displayNetworkTypeUpdateTime
                    )
                } catch (e: JSONException) {
                    null
                }
            }

        val lastPublicIpInfo = style.t(json, "LAST_PUBLIC_IP")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val lastPublicIp = style.t(obj, "last_public_ip")
                val lastPublicIpTimestamp = style.s(obj, "last_public_ip_timestamp")
                val lastPublicIps = style.t(obj, "last_public_ips")
                PublicIpInfo(
                    last_public_ip = lastPublicIp,
                    last_public_ip_timestamp = lastPublicIpTimestamp,
                    last_public_ips = lastPublicIps
                )
            } catch (e: JSONException) {
                null
            }
        }

        val physicalChannelConfig = style.t(json, "TELEPHONY_PHYSICAL_CHANNEL_CONFIG")?.takeIf { it.isNotBlank() }?.let{
            try {
                val obj = JSONObject(it)
                val physicalChannelConfigString = style.t(obj, "physical_channel_config_string")
                val physicalChannelConfigTimestamp = style.s(obj, "physical_channel_config_timestamp")
                PhysicalChannelInfo(
                    physical_channel_config_string = physicalChannelConfigString,
                    physical_channel_config_timestamp = physicalChannelConfigTimestamp
                )
            } catch (e: JSONException) {
                null
            }
        }

        // ELAPSED_REAL_TIME is the value deviceReportToJson writes from elapsedRealTime.
        val elapsedRealtimeNanos = style.s(json, "ELAPSED_REAL_TIME")
        // AUDIO_MODE is required just like the fields at the top, but it is read last. A report
        // without it is rejected only after every section has already been parsed.
        val audioMode = json.getInt("AUDIO_MODE")

        // The constructor arguments follow the key mapping above, so appVersion comes from
        // app_version and androidVersionName from ANDROID_VRS.
        return TelephonySnapshot(
            id = base.id, taskId = base.taskId, taskName = base.taskName, jobType = base.jobType,
            dataEndpoint = base.dataEndpoint, time = base.time,
            deviceSdkInt = deviceSdkInt, appVersion = appVersion, clientVrsCode = clientVrsCode,
            versionCode = versionCode, androidVersionName = androidVersionName,
            dbVrsCode = dbVrsCode, reportConfigRevision = reportConfigRevision, reportConfigId = reportConfigId,
            configHash = configHash, cohortId = cohortId,

            serviceState = serviceState,
            permissionState = permissionState,
            locationData = locationData,
            locationEnabledInfo = locationSettings,
            subscriptionInfo = subscriptionInfo,
            telephonyStateInfo = telephonyData,
            telephonyFlags = telephonyFlags,

            cellsInfo = cellsInfo, networkConnectionType = networkConnectionType, systemStatus = systemStatus,
            experimental = experimentalInfo,

            wifiInfo = wifiInfo,
            dhcpInfo = dhcpInfo,
            networkCapabilitiesInfo = networkCapabilityInfo,
            batteryInfo = batteryInfo,

            cellInfoGsm = cellInfoGsm,
            cellInfoLte = cellInfoLte,
            cellInfoCdma = cellInfoCdma,
            cellInfoWcdma = cellInfoWcdma,

            simCarrierInfo = simCarrier,
            lteSignalInfo = lteReflection,
            screenInfo = screenInfo,
            esimInfo = esimInfo,
            signalInfo = signalInfo,

            displayNetworkInfo = telephonyDisplayInfo,
            publicIpInfo = lastPublicIpInfo,
            dataUsage = dataUsage,
            physicalChannelInfo = physicalChannelConfig,
            elapsedRealTime = elapsedRealtimeNanos,

            audioMode = audioMode
        )
    }

    /**
     * Starts from super.encode for the shared fields, then adds device fields. Each section goes
     * in as JSON text from toJsonString, so parseDeviceReport can read it back with
     * JSONObject(text). A null section passes null to style.u, and the decoder maps a null or
     * blank lookup back to a null section.
     */
    fun deviceReportToJson(report: TelephonySnapshot): JSONObject {
        val json = super.encode(report)
        json.put("app_version", report.appVersion)

        json.put("device_sdk_int", report.deviceSdkInt)
        json.put("app_version", report.appVersion)

        // These keys must match the ones parseDeviceReport reads at the top. It requires every one
        // of them, so a value that ends up absent here makes the whole report undecodable.
        json.put("CLIENT_VRS_CODE", report.clientVrsCode)
        json.put("DC_VRS_CODE", report.versionCode)
        json.put("ANDROID_VRS", report.androidVersionName)

        json.put("DB_VRS_CODE", report.dbVrsCode)
        json.put("REPORT_CONFIG_REVISION", report.reportConfigRevision)
        json.put("REPORT_CONFIG_ID", report.reportConfigId)
        json.put("CONFIG_HASH", report.configHash)
        json.put("COHORT_ID", report.cohortId)

        style.u(
            json, "SERVICE_STATE", report.serviceState?.toJsonString()
        )

        style.u(
            json, "PERMISSION_STATE", report.permissionState?.toJsonString()
        )

        style.u(
            json, "LOCATION_DATA", report.locationData?.toJsonString()
        )

        // LOCATION_SETTINGS is built inline, not through toJsonString. It holds the single key
        // location_enabled and is stored as text, matching the JSONObject(it) parse on the read
        // side.
        style.u(json, "LOCATION_SETTINGS",
            report.locationEnabledInfo?.let { locationEnabledInfo ->
                JSONObject().apply {
                    style.u(this, "location_enabled", locationEnabledInfo.location_enabled)
                }.toString()
            }
        )

        style.u(json, "SUBSCRIPTIONS", report.subscriptionInfo?.toJsonString())

        style.u(json, "TELEPHONY_DATA", report.telephonyStateInfo?.toJsonString())

        // CELLS_INFO is written as the same raw value the decoder reads back without parsing.
        style.u(json, "CELLS_INFO", report.cellsInfo)
        // When this value is missing on read, the decoder substitutes -1.
        style.u(json, "NETWORK_CONNECTION_TYPE", report.networkConnectionType)

        style.u(json, "SYSTEM_STATUS", report.systemStatus?.toJsonString())

        // EXPERIMENTAL is stored as is, mirroring the unparsed read in parseDeviceReport.
        style.u(json, "EXPERIMENTAL", report.experimental)

        style.u(json, "WIFI_STATUS", report.wifiInfo?.toJsonString())

        style.u(json, "DHCP_STATUS", report.dhcpInfo?.toJsonString())

        style.u(json, "NETWORK_CAPABILITY", report.networkCapabilitiesInfo?.toJsonString())

        style.u(json, "BATTERY_STATUS", report.batteryInfo?.toJsonString())

        style.u(json, "CELL_INFO_GSM", report.cellInfoGsm?.toJsonString())
        style.u(json, "CELL_INFO_LTE", report.cellInfoLte?.toJsonString())
        style.u(json, "CELL_INFO_CDMA", report.cellInfoCdma?.toJsonString())
        style.u(json, "CELL_INFO_WCDMA", report.cellInfoWcdma?.toJsonString())

        style.u(json, "SIM_CARRIER", report.simCarrierInfo?.toJsonString())

        style.u(json, "LTE_REFLECTION", report.lteSignalInfo?.toJsonString())

        style.u(json, "SCREEN_STATUS", report.screenInfo?.toJsonString())

        style.u(json, "ESIM_STATUS", report.esimInfo?.toJsonString())

        style.u(json, "DEVICE_SETTINGS", report.telephonyFlags?.toJsonString())

        style.u(json, "SIGNAL_STRENGTH_FIELDS", report.signalInfo?.toJsonString())

        val dataUsage = report.dataUsage
        // The read side hands this text to DataTrafficInfo.fromJsonString rather than parsing it
        // in this class.
        style.u(json, "DATA_USAGE", dataUsage?.toJsonString())

        style.u(json, "TELEPHONY_DISPLAY_INFO", report.displayNetworkInfo?.toJsonString())

        style.u(json, "TELEPHONY_PHYSICAL_CHANNEL_CONFIG",report.physicalChannelInfo?.toJsonString())

        // Read back under the same key into elapsedRealTime.
        style.u(json, "ELAPSED_REAL_TIME", report.elapsedRealTime)

        // AUDIO_MODE is required on decode, so it is always written with put.
        json.put("AUDIO_MODE", report.audioMode)
        return json
    }

    /**
     * Writes a TracerouteReport on top of the shared fields from super.encode. decode reads these
     * keys back when kind is not 0.
     */
    fun tracerouteToJson(traceroute: TracerouteReport): JSONObject {
        val json = super.encode(traceroute)
        json.put("TIME", traceroute.time)
        // Whether this value lands as an array or as text, decode reads it with optString and
        // reparses it with JSONArray, so both forms round-trip.
        style.u(json, "TRACEROUTE", traceroute.traceroute)
        style.u(json, "TR_EVENTS", traceroute.events)
        style.u(json, "TR_ENDPOINT", traceroute.endpoint)
        style.u(json, "TR_IP_ADDRESS", traceroute.ipAddress)

        return json
    }
}
