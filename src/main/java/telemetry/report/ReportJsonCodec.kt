/*
 * Converts telemetry payloads to and from org.json objects, using the device snapshot path or the
 * traceroute path according to a fixed kind value. Encoding starts from the shared fields written
 * by the base class. It then adds top-level scalars and one key per snapshot section, and stores
 * each section as its own JSON text. Decoding reads the shared fields through parseBase, reads the
 * required scalars, and rebuilds each section by parsing its text again in a separate try block.
 * Both directions must use the same key names, so a key changed on one side must change on the
 * other.
 */
package telemetry.report

import app.json.JsonFields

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
     * The cast follows kind, not the runtime type of payload. With kind 0, a TracerouteReport
     * fails the TelephonySnapshot cast with ClassCastException. With any other kind, a
     * TelephonySnapshot fails the TracerouteReport cast. Callers must build the codec with the
     * kind that matches the payloads they encode.
     */
    override fun encode(payload: Payload): JSONObject = when (kind) {
        0 -> deviceReportToJson(payload as TelephonySnapshot)
        else -> tracerouteToJson(payload as TracerouteReport)
    }

    /**
     * Decoding also goes by kind alone, since nothing in the JSON marks which payload it holds.
     * Traceroute JSON given to a kind 0 codec goes into parseDeviceReport and ends in
     * JSONException on a required device key. Device JSON given to any other kind goes into the
     * traceroute branch.
     */
    override fun decode(json: JSONObject): Payload = when (kind) {
        0 -> parseDeviceReport(json)
        else -> {
            // parseBase supplies id, taskId, taskName, jobType, dataEndpoint and time, which are
            // copied into the report one by one below. Any exception it raises leaves decode
            // before the traceroute keys are looked at.
            val base = parseBase(json)
            // TRACEROUTE and TR_EVENTS are read as text with optString and parsed into new
            // JSONArray instances. Whatever tracerouteToJson stored under those keys must
            // therefore print as a JSON array. No try block surrounds this branch, so text that is
            // not an array makes JSONArray throw JSONException out of decode. TR_ENDPOINT and
            // TR_IP_ADDRESS are taken as text exactly as stored.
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
     * Throws JSONException when parseBase fails, or when a required top-level key is missing or
     * cannot be read as the asked type, because those reads use get* calls outside any try block.
     * The sections parsed in their own try blocks never throw out of here. A bad section only
     * becomes null, so one broken section costs that section and not the whole snapshot.
     */
    @Throws(JSONException::class)
    fun parseDeviceReport(json: JSONObject): TelephonySnapshot {
        // The shared fields are read first, so a failure here stops decoding before any device key
        // is read.
        val base = parseBase(json)
        // The ten keys read from here through COHORT_ID are required. getString, getLong and
        // getInt throw JSONException when a key is absent, and that aborts the whole decode
        // instead of leaving one field null. deviceReportToJson writes all ten with plain put, not
        // putIfNotNull.
        val deviceSdkInt = json.getString("device_sdk_int")
        // Each key fills the same field deviceReportToJson writes it from: ANDROID_VRS goes to
        // androidVersionName, app_version to appVersion, CLIENT_VRS_CODE to clientVrsCode and
        // DC_VRS_CODE to versionCode. Rename a key on both sides together.
        val androidVersionName = json.getString("ANDROID_VRS")
        val appVersion = json.getString("app_version")
        val clientVrsCode = json.getLong("CLIENT_VRS_CODE")
        val versionCode = json.getString("DC_VRS_CODE")
        // DB_VRS_CODE and the two REPORT_CONFIG values are read as Int, while CLIENT_VRS_CODE
        // above is the only version value read as a Long.
        val dbVrsCode = json.getInt("DB_VRS_CODE")
        val reportConfigRevision = json.getInt("REPORT_CONFIG_REVISION")
        val reportConfigId = json.getInt("REPORT_CONFIG_ID")
        // In org.json, put with a null value removes the key. If configHash or cohortId were null
        // when encoding, these getString calls would find no key and the decode would throw.
        val configHash = json.getString("CONFIG_HASH")
        val cohortId = json.getString("COHORT_ID")

        // CELLS_INFO stays as the raw string it was stored as. Unlike the sections below, it is
        // not parsed or blank-filtered here, so its content is not checked at all.
        val cellsInfo = JsonFields.stringOrNull(json, "CELLS_INFO")
        // optInt never throws. An absent or non-numeric value gives -1. The encoder writes this
        // key only through putIfNotNull, so if it skips the key, the decoded snapshot holds -1
        // instead of null.
        val networkConnectionType = json.optInt("NETWORK_CONNECTION_TYPE", -1)

        // Every section below follows this pattern. Look up the text, drop it through takeIf and
        // ?.let when it is null or blank, then parse it as a JSONObject inside try. A
        // JSONException from the parse or from a get* call makes the whole section null. Here
        // is_manual and is_roaming use getBoolean and are required, while the other nine fields go
        // through the JsonFields helpers.
        val serviceState = JsonFields.stringOrNull(json, "SERVICE_STATE")?.takeIf{it.isNotBlank()}?.let {
            try {
                val serviceStateJson = JSONObject(it)
                // Required. For example, the text {"is_roaming":false,"state":1} fails at
                // getBoolean("is_manual"), and the catch turns serviceState into null even though
                // the other fields were there.
                val isManual = serviceStateJson.getBoolean("is_manual")
                val operatorAlphaLong =  JsonFields.stringOrNull(serviceStateJson, "operator_alpha_long")
                val operatorNumeric = JsonFields.stringOrNull(serviceStateJson, "operator_numeric")
                val isRoaming = serviceStateJson.getBoolean("is_roaming")
                val state = JsonFields.intOrNull(serviceStateJson, "state")

                val isUsingCarrierAggregation = JsonFields.booleanOrNull(serviceStateJson, "is_using_carrier_aggregation")
                val serviceStateContent = JsonFields.stringOrNull(serviceStateJson, "service_state_content")
                val cellBandwidths = JsonFields.stringOrNull(serviceStateJson, "cell_bandwidths")

                // The update time is read as a Long, as are the other *_time and *_timestamp
                // values in later sections, so values past the Int range keep their width.
                val serviceStateUpdateTime = JsonFields.longOrNull(serviceStateJson, "service_state_update_time")
                val networkRegistrationInfo = JsonFields.stringOrNull(serviceStateJson, "network_registration_info")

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
                // Returning null here instead of rethrowing lets parseDeviceReport go on and
                // return a snapshot without serviceState.
                null
            }
        }

        // The three core permission flags use getInt and are mandatory; only
        // has_access_background_location may be missing. The flags are numbers, not Booleans, so a
        // JSON true or false under these keys fails getInt and makes permissionState null.
        val permissionState = JsonFields.stringOrNull(json, "PERMISSION_STATE")?.takeIf{it.isNotBlank()}?.let {
            try {
                val permissionJson = JSONObject(it)
                val hasReadPhoneState = permissionJson.getInt("has_read_phone_state")
                val hasFineLocation = permissionJson.getInt("has_fine_location")
                val hasCoarseLocation = permissionJson.getInt("has_coarse_location")
                val hasAccessBackgroundLocation = JsonFields.intOrNull(permissionJson, "has_access_background_location")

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

        // Every location field goes through a helper, and none uses get*. A LOCATION_DATA text of
        // {} therefore still yields a LocationInfo rather than a null section, with each lookup
        // made on an empty object. Coordinates, altitude, accuracy and speed are Doubles; age and
        // time are Longs.
        val locationData = JsonFields.stringOrNull(json, "LOCATION_DATA")?.takeIf{it.isNotBlank()}?.let {
            try {
                val locationDataJson = JSONObject(it)
                val altitude = JsonFields.doubleOrNull(locationDataJson, "altitude")
                val latitude = JsonFields.doubleOrNull(locationDataJson, "latitude")
                val longitude = JsonFields.doubleOrNull(locationDataJson, "longitude")
                val accuracy = JsonFields.doubleOrNull(locationDataJson, "accuracy")
                val age = JsonFields.longOrNull(locationDataJson, "age")
                val mockingEnabled = JsonFields.booleanOrNull(locationDataJson, "mocking_enabled")
                val speed = JsonFields.doubleOrNull(locationDataJson, "speed")
                val time = JsonFields.longOrNull(locationDataJson, "time")
                val provider = JsonFields.stringOrNull(locationDataJson, "provider")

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

        // LOCATION_SETTINGS holds one flag. deviceReportToJson builds this text inline rather than
        // through toJsonString, and adds location_enabled only when it is non-null. A null flag
        // therefore encodes as {} and decodes to a LocationEnabledInfo whose flag comes from a
        // lookup on an empty object. A null locationEnabledInfo leaves the key out and decodes to
        // null.
        val locationSettings = JsonFields.stringOrNull(json, "LOCATION_SETTINGS")?.takeIf{it.isNotBlank()}?.let {
            try {
                val locationSettingsJson = JSONObject(it)
                val locationEnabled = JsonFields.booleanOrNull(locationSettingsJson, "location_enabled")

                LocationEnabledInfo(
                    location_enabled = locationEnabled
                )
            } catch (e: JSONException) {
                null
            }
        }

        // No field in SUBSCRIPTIONS is read with get*. So unlike SERVICE_STATE, a missing key
        // alone does not void this section; it is lost when the text cannot be parsed as a JSON
        // object. The four SIM roles are separate Booleans, and nothing here relates them to each
        // other or to active_count.
        val subscriptionInfo = JsonFields.stringOrNull(json, "SUBSCRIPTIONS")?.takeIf{it.isNotBlank()}?.let {
            try {
                val jsonObj = JSONObject(it)
                val activeCount = JsonFields.intOrNull(jsonObj, "active_count")
                val carrierName = JsonFields.stringOrNull(jsonObj, "carrier_name")
                val dataRoaming = JsonFields.intOrNull(jsonObj, "data_roaming")
                val displayName = JsonFields.stringOrNull(jsonObj, "display_name")
                val subscriptionId = JsonFields.intOrNull(jsonObj, "subscription_id")

                val isDataSim = JsonFields.booleanOrNull(jsonObj, "is_data_sim")
                val isDefaultSim = JsonFields.booleanOrNull(jsonObj, "is_default_sim")
                val isSmsSim = JsonFields.booleanOrNull(jsonObj, "is_sms_sim")
                val isVoiceSim = JsonFields.booleanOrNull(jsonObj, "is_voice_sim")

                // mccmnc_list is kept as one string and is not split into a list here.
                val mccmncList = JsonFields.stringOrNull(jsonObj, "mccmnc_list")
                val networkId = JsonFields.stringOrNull(jsonObj, "network_id")
                val slotIndex = JsonFields.intOrNull(jsonObj, "slot_index")
                val cardId = JsonFields.intOrNull(jsonObj, "card_id")
                val isEmbedded = JsonFields.booleanOrNull(jsonObj, "is_embedded")
                val activeDataId = JsonFields.intOrNull(jsonObj, "active_data_id")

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

        // Four fields are required through get*: call_state, data_activity, data_state and
        // is_network_roaming. If any one is missing, for example in a text holding only
        // network_type and sim_operator, the whole telephony section becomes null.
        val telephonyData = JsonFields.stringOrNull(json, "TELEPHONY_DATA")?.takeIf { it.isNotBlank() }?.let {
            try {
                val jsonObj = JSONObject(it)
                val callState = jsonObj.getInt("call_state")
                val dataActivity = jsonObj.getInt("data_activity")
                val dataState = jsonObj.getInt("data_state")
                val isNetworkRoaming = jsonObj.getBoolean("is_network_roaming")
                val networkOperator = JsonFields.stringOrNull(jsonObj, "network_operator")
                val simOperator = JsonFields.stringOrNull(jsonObj, "sim_operator")
                val networkOperatorName = JsonFields.stringOrNull(jsonObj, "network_operator_name")
                val simOperatorName = JsonFields.stringOrNull(jsonObj, "sim_operator_name")
                val networkType = JsonFields.intOrNull(jsonObj, "network_type")
                val voiceNetworkType = JsonFields.intOrNull(jsonObj, "voice_network_type")
                val activeModemCount = JsonFields.intOrNull(jsonObj, "active_modem_count")
                val supportedModemCount = JsonFields.intOrNull(jsonObj, "supported_modem_count")
                val isDataCapable = JsonFields.booleanOrNull(jsonObj, "is_data_capable")
                val isDataConnectionAllowed = JsonFields.booleanOrNull(jsonObj, "is_data_connection_allowed")
                // data_disabled_reasons is carried as text and is not parsed here, so its inner
                // format concerns only whoever reads TelephonyStateInfo.
                val dataDisabledReasons = JsonFields.stringOrNull(jsonObj, "data_disabled_reasons")
                val capabilitySlicingSupported = JsonFields.booleanOrNull(jsonObj, "capability_slicing_supported")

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

        // EXPERIMENTAL, like CELLS_INFO, is passed through as raw text with no parse and no blank
        // check at this level.
        val experimentalInfo = JsonFields.stringOrNull(json, "EXPERIMENTAL")
        // SYSTEM_STATUS fills AppStandbyInfo from five optional fields: four Booleans and the
        // standby bucket as an Int.
        val systemStatus = JsonFields.stringOrNull(json, "SYSTEM_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val foregroundAppProcess = JsonFields.booleanOrNull(obj, "foreground_app_process")
                val isDeviceIdle = JsonFields.booleanOrNull(obj, "is_device_idle")
                val isPowerSaveMode = JsonFields.booleanOrNull(obj, "is_power_save_mode")
                val isAppInactive = JsonFields.booleanOrNull(obj, "is_app_inactive")
                val appStandbyBucket = JsonFields.intOrNull(obj, "app_standby_bucket")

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

        // All 22 WiFi fields go through helpers, so a partial object such as {"rssi":-60} still
        // yields a WifiInfo and never a null section on its own account. The section is null only
        // if the text is missing, blank or not a JSON object.
        val wifiInfo = JsonFields.stringOrNull(json, "WIFI_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val wifiJson = JSONObject(it)
                val bssid = JsonFields.stringOrNull(wifiJson, "bssid")
                val frequency = JsonFields.intOrNull(wifiJson, "frequency")
                val ssid = JsonFields.stringOrNull(wifiJson, "ssid")
                val isHiddenSsid = JsonFields.booleanOrNull(wifiJson, "is_hidden_ssid")
                val linkPsd = JsonFields.intOrNull(wifiJson, "link_psd")
                val rssi = JsonFields.intOrNull(wifiJson, "rssi")
                // ip is read with intOrNull, so the encoder has to store the address as a number
                // for this lookup to give an Int.
                val ip = JsonFields.intOrNull(wifiJson, "ip")
                val supplicantState = JsonFields.stringOrNull(wifiJson, "supplicant_state")

                val capabilities = JsonFields.stringOrNull(wifiJson, "capabilities")
                val centerFq0 = JsonFields.intOrNull(wifiJson, "center_fq_0")
                val centerFq1 = JsonFields.intOrNull(wifiJson, "center_fq_1")
                val channelWidth = JsonFields.intOrNull(wifiJson, "channel_width")

                // freq is read under its own key apart from frequency above, and the two are
                // stored in separate fields with no merging.
                val freq = JsonFields.intOrNull(wifiJson, "freq")
                val is80211mcResponder = JsonFields.booleanOrNull(wifiJson, "is_80211mc_responder")
                val isPasspoint = JsonFields.booleanOrNull(wifiJson, "is_passpoint")
                val level = JsonFields.intOrNull(wifiJson, "level")
                val operatorName = JsonFields.stringOrNull(wifiJson, "operator_name")
                val venueName = JsonFields.stringOrNull(wifiJson, "venue_name")

                // scan_age is the only Long in this section.
                val scanAge = JsonFields.longOrNull(wifiJson, "scan_age")
                val wifiOn = JsonFields.booleanOrNull(wifiJson, "wifi_on")
                val wifiStandard = JsonFields.intOrNull(wifiJson, "wifi_standard")

                val subscriptionId = JsonFields.intOrNull(wifiJson, "subscription_id")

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

        // DHCP_STATUS reads its addresses, netmask and lease duration as Ints, the same number
        // form the WiFi ip lookup uses.
        val dhcpInfo = JsonFields.stringOrNull(json, "DHCP_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val dhcpJson = JSONObject(it)
                val dns1 = JsonFields.intOrNull(dhcpJson, "dns1")
                val dns2 = JsonFields.intOrNull(dhcpJson, "dns2")
                val gateway = JsonFields.intOrNull(dhcpJson, "gateway")
                val dhcpIp = JsonFields.intOrNull(dhcpJson, "dhcp_ip")
                val leaseDur = JsonFields.intOrNull(dhcpJson, "lease_dur")
                val netmask = JsonFields.intOrNull(dhcpJson, "netmask")
                val serverAddress = JsonFields.intOrNull(dhcpJson, "server_address")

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


        // NETWORK_CAPABILITY is the widest section, with 33 optional fields: 31 Booleans and two
        // Int bandwidths. None uses get*, so the section is lost only when its text is not a JSON
        // object.
        val networkCapabilityInfo = JsonFields.stringOrNull(json, "NETWORK_CAPABILITY")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val isCaptivePortal = JsonFields.booleanOrNull(obj, "is_captive_portal")
                val isCbsReachable = JsonFields.booleanOrNull(obj, "is_cbs_reachable")
                val isDunEmergencyReachable = JsonFields.booleanOrNull(obj, "is_dun_emergency_reachable")

                // This key mixes snake_case with camelCase. The lookup matches this exact
                // spelling, so a writer using another casing would not be found here.
                val isEimsEmergencyReachable = JsonFields.booleanOrNull(obj, "is_eims_emergencyReachable")
                val isRunningForeground = JsonFields.booleanOrNull(obj, "is_running_foreground")
                val isFotaReachable = JsonFields.booleanOrNull(obj, "is_fota_reachable")

                val isIaReachable = JsonFields.booleanOrNull(obj, "is_ia_reachable")
                val isImsReachable = JsonFields.booleanOrNull(obj, "is_ims_reachable")
                val isInternetReachable = JsonFields.booleanOrNull(obj, "is_internet_reachable")

                val isMmsReachable = JsonFields.booleanOrNull(obj, "is_mms_reachable")
                val isNotCongested = JsonFields.booleanOrNull(obj, "is_not_congested")
                val isNotMetered = JsonFields.booleanOrNull(obj, "is_not_metered")

                val isNotRestricted = JsonFields.booleanOrNull(obj, "is_not_restricted")
                val isNotRoaming = JsonFields.booleanOrNull(obj, "is_not_roaming")
                val isNotSuspended = JsonFields.booleanOrNull(obj, "is_not_suspended")

                val isNotVpn = JsonFields.booleanOrNull(obj, "is_not_vpn")
                val isRcsReachable = JsonFields.booleanOrNull(obj, "is_rcs_reachable")
                val isSuplReachable = JsonFields.booleanOrNull(obj, "is_supl_reachable")

                val isTrusted = JsonFields.booleanOrNull(obj, "is_trusted")
                val isValidated = JsonFields.booleanOrNull(obj, "is_validated")
                val isWifiP2pReachable = JsonFields.booleanOrNull(obj, "is_wifi_p2p_reachable")

                val isXcapReachable = JsonFields.booleanOrNull(obj, "is_xcap_reachable")
                val isTransportBluetooth = JsonFields.booleanOrNull(obj, "is_transport_bluetooth")
                val isTransportCellular = JsonFields.booleanOrNull(obj, "is_transport_cellular")

                val isTransportEthernet = JsonFields.booleanOrNull(obj, "is_transport_ethernet")
                val isTransportLowpan = JsonFields.booleanOrNull(obj, "is_transport_lowpan")
                val isTransportVpn = JsonFields.booleanOrNull(obj, "is_transport_vpn")
                val isTransportWifi = JsonFields.booleanOrNull(obj, "is_transport_wifi")
                val isTransportWifiAware = JsonFields.booleanOrNull(obj, "is_transport_wifi_aware")

                // The two bandwidth values are the only Int fields in this section.
                val upstreamBandwidthKbps = JsonFields.intOrNull(obj, "upstream_bandwidth_kbps")
                val downstreamBandwidthKbps = JsonFields.intOrNull(obj, "downstream_bandwidth_kbps")

                val isNetworkEnterprise = JsonFields.booleanOrNull(obj, "is_network_enterprise")
                val isConnectedToHeadUnit = JsonFields.booleanOrNull(obj, "is_connected_to_head_unit")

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

        // Battery values are kept raw: level and scale are stored as two Ints and no percentage is
        // derived here. For example, a level of 45 with a scale of 100 stays as the pair 45 and
        // 100.
        val batteryInfo = JsonFields.stringOrNull(json, "BATTERY_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val batteryJson = JSONObject(it)
                val currentBatteryLevel = JsonFields.intOrNull(batteryJson, "current_battery_level")
                val currentBatteryScale = JsonFields.intOrNull(batteryJson, "current_battery_scale")
                val currentBatteryPlugged = JsonFields.intOrNull(batteryJson, "current_battery_plugged")
                val currentBatteryStatus = JsonFields.intOrNull(batteryJson, "current_battery_status")

                val currentBatteryTechnology = JsonFields.stringOrNull(batteryJson, "current_battery_technology")
                val currentBatteryTemperature = JsonFields.intOrNull(batteryJson, "current_battery_temperature")
                val currentBatteryHealth = JsonFields.intOrNull(batteryJson, "current_battery_health")
                val currentBatteryVoltage = JsonFields.intOrNull(batteryJson, "current_battery_voltage")
                val currentBatteryPresent = JsonFields.booleanOrNull(batteryJson, "current_battery_present")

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

        // Each cell technology has its own key and section. A snapshot can carry GSM, LTE, CDMA
        // and WCDMA cell data together or any subset of them, and a malformed one leaves the
        // others intact.
        val cellInfoGsm = JsonFields.stringOrNull(json, "CELL_INFO_GSM")?.takeIf { it.isNotBlank() }?.let {
            try {
                val gsmJson = JSONObject(it)
                val gsmCid = JsonFields.intOrNull(gsmJson, "gsm_cid")
                val gsmLac = JsonFields.intOrNull(gsmJson, "gsm_lac")
                val gsmMcc = JsonFields.intOrNull(gsmJson, "gsm_mcc")
                val gsmMnc = JsonFields.intOrNull(gsmJson, "gsm_mnc")
                val gsmArfcn = JsonFields.intOrNull(gsmJson, "gsm_arfcn")
                val gsmBsic = JsonFields.intOrNull(gsmJson, "gsm_bsic")
                val gsmAsu = JsonFields.intOrNull(gsmJson, "gsm_asu")
                val gsmDbm = JsonFields.intOrNull(gsmJson, "gsm_dbm")
                val gsmLevel = JsonFields.intOrNull(gsmJson, "gsm_level")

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

        // LTE has 13 optional Int fields, including timing advance and connection status. A
        // missing one does not void the section.
        val cellInfoLte = JsonFields.stringOrNull(json, "CELL_INFO_LTE")?.takeIf { it.isNotBlank() }?.let {
            try {
                val lteJson = JSONObject(it)
                val lteCi = JsonFields.intOrNull(lteJson, "lte_ci")
                val ltePci = JsonFields.intOrNull(lteJson, "lte_pci")
                val lteTac = JsonFields.intOrNull(lteJson, "lte_tac")
                val lteMnc = JsonFields.intOrNull(lteJson, "lte_mnc")
                val lteMcc = JsonFields.intOrNull(lteJson, "lte_mcc")
                val lteEarfcn = JsonFields.intOrNull(lteJson, "lte_earfcn")
                val lteAsu = JsonFields.intOrNull(lteJson, "lte_asu")
                val lteDbm = JsonFields.intOrNull(lteJson, "lte_dbm")
                val lteLevel = JsonFields.intOrNull(lteJson, "lte_level")
                val lteRsrq = JsonFields.intOrNull(lteJson, "lte_rsrq")
                val lteRssnr = JsonFields.intOrNull(lteJson, "lte_rssnr")
                val lteTimingAdvance = JsonFields.intOrNull(lteJson, "lte_timing_advance")
                val lteCellInfoConnectionStatus = JsonFields.intOrNull(lteJson, "lte_cell_info_connection_status")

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

        // cdma_lat and cdma_lng are read as Ints, unlike the Double coordinates in LOCATION_DATA.
        // The two sets are kept apart.
        val cellInfoCdma = JsonFields.stringOrNull(json, "CELL_INFO_CDMA")?.takeIf { it.isNotBlank() }?.let {
            try {
                val cdmaJson = JSONObject(it)
                val cdmaBsid = JsonFields.intOrNull(cdmaJson, "cdma_bsid")
                val cdmaSysId = JsonFields.intOrNull(cdmaJson, "cdma_sys_id")
                val cdmaNetId = JsonFields.intOrNull(cdmaJson, "cdma_net_id")
                val cdmaLat = JsonFields.intOrNull(cdmaJson, "cdma_lat")
                val cdmaLng = JsonFields.intOrNull(cdmaJson, "cdma_lng")
                val cdmaAsu = JsonFields.intOrNull(cdmaJson, "cdma_asu")
                val cdmaDbm = JsonFields.intOrNull(cdmaJson, "cdma_dbm")
                val cdmaEcio = JsonFields.intOrNull(cdmaJson, "cdma_ecio")
                val cdmaLevel = JsonFields.intOrNull(cdmaJson, "cdma_level")
                val cdmaEvdoDbm = JsonFields.intOrNull(cdmaJson, "cdma_evdo_dbm")
                val cdmaEvdoEcio = JsonFields.intOrNull(cdmaJson, "cdma_evdo_ecio")
                val cdmaEvdoLevel = JsonFields.intOrNull(cdmaJson, "cdma_evdo_level")
                val cdmaEvdoSnr = JsonFields.intOrNull(cdmaJson, "cdma_evdo_snr")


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

        // The signal keys here carry a cs_ prefix, while the identity keys use wcdma_. The lookups
        // depend on those exact prefixes.
        val cellInfoWcdma = JsonFields.stringOrNull(json, "CELL_INFO_WCDMA")?.takeIf { it.isNotBlank() }?.let {
            try {
                val wcdmaJson = JSONObject(it)
                val wcdmaCid = JsonFields.intOrNull(wcdmaJson, "wcdma_cid")
                val wcdmaLac = JsonFields.intOrNull(wcdmaJson, "wcdma_lac")
                val wcdmaMcc = JsonFields.intOrNull(wcdmaJson, "wcdma_mcc")
                val wcdmaMnc = JsonFields.intOrNull(wcdmaJson, "wcdma_mnc")
                val wcdmaPsc = JsonFields.intOrNull(wcdmaJson, "wcdma_psc")
                val wcdmaUarfcn = JsonFields.intOrNull(wcdmaJson, "wcdma_uarfcn")
                val csWcdmaAsu = JsonFields.intOrNull(wcdmaJson, "cs_wcdma_asu")
                val csWcdmaDbm = JsonFields.intOrNull(wcdmaJson, "cs_wcdma_dbm")
                val csWcdmaLevel = JsonFields.intOrNull(wcdmaJson, "cs_wcdma_level")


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

        // SIM_CARRIER holds two id and name pairs, both optional. An id can be present without its
        // name, or the reverse.
        val simCarrier = JsonFields.stringOrNull(json, "SIM_CARRIER")?.takeIf { it.isNotBlank() }?.let {
            try {
                val simCarrierJson = JSONObject(it)
                val simCarrierId = JsonFields.intOrNull(simCarrierJson, "sim_carrier_id")
                val simCarrierName = JsonFields.stringOrNull(simCarrierJson, "sim_carrier_name")
                val simSpecificCarrierId = JsonFields.intOrNull(simCarrierJson, "sim_specific_carrier_id")
                val simSpecificCarrierName = JsonFields.stringOrNull(simCarrierJson, "sim_specific_carrier_name")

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

        // The local names drop the _reflection suffix, but the JSON keys and the LteSignalInfo
        // parameters keep it. The result is stored as lteSignalInfo in the snapshot.
        val lteReflection = JsonFields.stringOrNull(json, "LTE_REFLECTION")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val rsrp = JsonFields.intOrNull(obj, "lte_rsrp_reflection")
                val rsrq = JsonFields.intOrNull(obj, "lte_rsrq_reflection")
                val rssnr = JsonFields.intOrNull(obj, "lte_rssnr_reflection")
                val cqi = JsonFields.intOrNull(obj, "lte_cqi_reflection")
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

        // Screen state has two optional flags, so {} yields a ScreenInfo and not null.
        val screenInfo = JsonFields.stringOrNull(json, "SCREEN_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val isScreenOn = JsonFields.booleanOrNull(obj, "is_screen_on")
                val isScreenLocked = JsonFields.booleanOrNull(obj, "is_screen_locked")
                ScreenInfo(
                    is_screen_on = isScreenOn,
                    is_screen_locked = isScreenLocked
                )
            } catch (e: JSONException) {
                null
            }
        }

        // The eSIM OS version is text, while the default card id is an Int.
        val esimInfo = JsonFields.stringOrNull(json, "ESIM_STATUS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val esimIsEnabled = JsonFields.booleanOrNull(obj, "esim_is_enabled")
                val esimOsVersion = JsonFields.stringOrNull(obj, "esim_os_version")
                val esimCardIdForDefaultEuicc = JsonFields.intOrNull(obj, "esim_card_id_for_default_euicc")

                EsimInfo(
                    esim_is_enabled = esimIsEnabled,
                    esim_os_version = esimOsVersion,
                    esim_card_id_for_default_euicc = esimCardIdForDefaultEuicc
                )
            } catch (e: JSONException) {
                null
            }
        }

        // DEVICE_SETTINGS uses upper-case inner keys, unlike the lower-case keys in the other
        // sections, and the result is stored as telephonyFlags. A writer must use these exact
        // upper-case names.
        val telephonyFlags = JsonFields.stringOrNull(json, "DEVICE_SETTINGS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val settings = JSONObject(it)
                val isDataEnabled = JsonFields.booleanOrNull(settings, "IS_DATA_ENABLED")
                val preferredNetworkMode = JsonFields.intOrNull(settings, "PREFERRED_NETWORK_MODE")
                val isAdaptiveConn = JsonFields.booleanOrNull(settings, "IS_ADAPTIVE_CONNECTIVITY_ENABLED")

                TelephonyFlags(
                    is_data_enabled = isDataEnabled,
                    preferred_network_mode = preferredNetworkMode,
                    is_adaptive_connectivity_enabled = isAdaptiveConn
                )
            } catch (e: JSONException) {
                null
            }
        }

        // The cdma_dbm, cdma_ecio and evdo values here come from SIGNAL_STRENGTH_FIELDS. They are
        // separate from the same-named values in CELL_INFO_CDMA, and the snapshot keeps both sets.
        val signalInfo = JsonFields.stringOrNull(json, "SIGNAL_STRENGTH_FIELDS")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val gsmBitErrorRate = JsonFields.intOrNull(obj, "gsm_bit_error_rate")
                val gsmSignalStrength = JsonFields.intOrNull(obj, "gsm_signal_strength")
                val cdmaDbm = JsonFields.intOrNull(obj, "cdma_dbm")
                val cdmaEcio = JsonFields.intOrNull(obj, "cdma_ecio")
                val evdoDbm = JsonFields.intOrNull(obj, "evdo_dbm")
                val evdoEcio = JsonFields.intOrNull(obj, "evdo_ecio")
                val evdoSnr = JsonFields.intOrNull(obj, "evdo_snr")
                val signalStrengthString = JsonFields.stringOrNull(obj, "signal_strength_string")
                val signalStrengthTime = JsonFields.longOrNull(obj, "signal_strength_time")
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

        // DATA_USAGE is not parsed inline. The text, which may be null, goes straight to
        // DataTrafficInfo.fromJsonString without the blank check and try block the other sections
        // use, and its result is stored as dataUsage.
        val dataUsage = DataTrafficInfo.fromJsonString(JsonFields.stringOrNull(json, "DATA_USAGE"))

        // TELEPHONY_DISPLAY_INFO fills displayNetworkInfo. It holds two Int network types and a
        // Long update time, all optional.
        val telephonyDisplayInfo = JsonFields.stringOrNull(json, "TELEPHONY_DISPLAY_INFO")
            ?.takeIf { it.isNotBlank() }
            ?.let {
                try {
                    val obj = JSONObject(it)
                    val displayNetworkTypeInt = JsonFields.intOrNull(obj, "display_network_type_int")
                    val displayOverrideNetworkTypeInt =
                        JsonFields.intOrNull(obj, "display_override_network_type_int")
                    val displayNetworkTypeUpdateTime =
                        JsonFields.longOrNull(obj, "display_network_type_update_time")
                    DisplayNetworkInfo(
                        display_network_type_int = displayNetworkTypeInt,
                        display_override_network_type_int = displayOverrideNetworkTypeInt,
                        display_network_type_update_time = displayNetworkTypeUpdateTime
                    )
                } catch (e: JSONException) {
                    null
                }
            }

        // last_public_ips is kept as a single string next to last_public_ip, with no list parsing
        // here.
        val lastPublicIpInfo = JsonFields.stringOrNull(json, "LAST_PUBLIC_IP")?.takeIf { it.isNotBlank() }?.let {
            try {
                val obj = JSONObject(it)
                val lastPublicIp = JsonFields.stringOrNull(obj, "last_public_ip")
                val lastPublicIpTimestamp = JsonFields.longOrNull(obj, "last_public_ip_timestamp")
                val lastPublicIps = JsonFields.stringOrNull(obj, "last_public_ips")
                PublicIpInfo(
                    last_public_ip = lastPublicIp,
                    last_public_ip_timestamp = lastPublicIpTimestamp,
                    last_public_ips = lastPublicIps
                )
            } catch (e: JSONException) {
                null
            }
        }

        // The physical channel configuration is kept as one text plus a Long timestamp. Its inner
        // format is not examined here.
        val physicalChannelConfig = JsonFields.stringOrNull(json, "TELEPHONY_PHYSICAL_CHANNEL_CONFIG")?.takeIf { it.isNotBlank() }?.let{
            try {
                val obj = JSONObject(it)
                val physicalChannelConfigString = JsonFields.stringOrNull(obj, "physical_channel_config_string")
                val physicalChannelConfigTimestamp = JsonFields.longOrNull(obj, "physical_channel_config_timestamp")
                PhysicalChannelInfo(
                    physical_channel_config_string = physicalChannelConfigString,
                    physical_channel_config_timestamp = physicalChannelConfigTimestamp
                )
            } catch (e: JSONException) {
                null
            }
        }

        // ELAPSED_REAL_TIME is optional and read as a Long. The encoder writes it only when
        // non-null, so its absence yields the helper's result rather than an exception.
        val elapsedRealtimeNanos = JsonFields.longOrNull(json, "ELAPSED_REAL_TIME")
        // AUDIO_MODE is required and is read last. A report missing it fails with JSONException
        // only after every section above has been parsed, and that work is thrown away.
        val audioMode = json.getInt("AUDIO_MODE")

        // Each decoded local is mapped to its snapshot field here. Several names differ between
        // JSON key, local and field, for example DEVICE_SETTINGS to telephonyFlags, LTE_REFLECTION
        // to lteSignalInfo, TELEPHONY_DISPLAY_INFO to displayNetworkInfo and LOCATION_SETTINGS to
        // locationEnabledInfo. Check this list when renaming.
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
     * JSONObject(text). A null section passes null to JsonFields.putIfNotNull, and the decoder maps a null or
     * blank lookup back to a null section.
     */
    fun deviceReportToJson(report: TelephonySnapshot): JSONObject {
        // super.encode supplies the shared fields, and every device key below is added to that
        // same object, which is returned at the end.
        val json = super.encode(report)
        json.put("app_version", report.appVersion)

        // The top-level scalars are written with plain put because parseDeviceReport reads them
        // with get* and requires each one to be present.
        json.put("device_sdk_int", report.deviceSdkInt)
        json.put("app_version", report.appVersion)

        json.put("CLIENT_VRS_CODE", report.clientVrsCode)
        json.put("DC_VRS_CODE", report.versionCode)
        json.put("ANDROID_VRS", report.androidVersionName)

        json.put("DB_VRS_CODE", report.dbVrsCode)
        json.put("REPORT_CONFIG_REVISION", report.reportConfigRevision)
        json.put("REPORT_CONFIG_ID", report.reportConfigId)
        json.put("CONFIG_HASH", report.configHash)
        json.put("COHORT_ID", report.cohortId)

        // The SERVICE_STATE text has to include is_manual and is_roaming, because
        // parseDeviceReport reads both with getBoolean. Without them the section comes back null.
        JsonFields.putIfNotNull(
            json, "SERVICE_STATE", report.serviceState?.toJsonString()
        )

        // The PERMISSION_STATE text has to carry its three core flags as numbers for the decoder's
        // getInt reads to succeed.
        JsonFields.putIfNotNull(
            json, "PERMISSION_STATE", report.permissionState?.toJsonString()
        )

        JsonFields.putIfNotNull(
            json, "LOCATION_DATA", report.locationData?.toJsonString()
        )

        // This section is built inline. For example, location_enabled = true encodes as the text
        // {"location_enabled":true}, and the decoder parses that back into the same flag.
        JsonFields.putIfNotNull(json, "LOCATION_SETTINGS",
            report.locationEnabledInfo?.let { locationEnabledInfo ->
                JSONObject().apply {
                    JsonFields.putIfNotNull(this, "location_enabled", locationEnabledInfo.location_enabled)
                }.toString()
            }
        )

        JsonFields.putIfNotNull(json, "SUBSCRIPTIONS", report.subscriptionInfo?.toJsonString())

        // The TELEPHONY_DATA text must hold call_state, data_activity, data_state and
        // is_network_roaming, the four keys the decoder reads with get*.
        JsonFields.putIfNotNull(json, "TELEPHONY_DATA", report.telephonyStateInfo?.toJsonString())

        // CELLS_INFO, like EXPERIMENTAL below, is already a string, so it is stored unchanged
        // without toJsonString.
        JsonFields.putIfNotNull(json, "CELLS_INFO", report.cellsInfo)
        // If this is skipped, the decoder's optInt gives -1 for the connection type.
        JsonFields.putIfNotNull(json, "NETWORK_CONNECTION_TYPE", report.networkConnectionType)

        JsonFields.putIfNotNull(json, "SYSTEM_STATUS", report.systemStatus?.toJsonString())

        JsonFields.putIfNotNull(json, "EXPERIMENTAL", report.experimental)

        JsonFields.putIfNotNull(json, "WIFI_STATUS", report.wifiInfo?.toJsonString())

        JsonFields.putIfNotNull(json, "DHCP_STATUS", report.dhcpInfo?.toJsonString())

        JsonFields.putIfNotNull(json, "NETWORK_CAPABILITY", report.networkCapabilitiesInfo?.toJsonString())

        JsonFields.putIfNotNull(json, "BATTERY_STATUS", report.batteryInfo?.toJsonString())

        JsonFields.putIfNotNull(json, "CELL_INFO_GSM", report.cellInfoGsm?.toJsonString())
        JsonFields.putIfNotNull(json, "CELL_INFO_LTE", report.cellInfoLte?.toJsonString())
        JsonFields.putIfNotNull(json, "CELL_INFO_CDMA", report.cellInfoCdma?.toJsonString())
        JsonFields.putIfNotNull(json, "CELL_INFO_WCDMA", report.cellInfoWcdma?.toJsonString())

        JsonFields.putIfNotNull(json, "SIM_CARRIER", report.simCarrierInfo?.toJsonString())

        JsonFields.putIfNotNull(json, "LTE_REFLECTION", report.lteSignalInfo?.toJsonString())

        JsonFields.putIfNotNull(json, "SCREEN_STATUS", report.screenInfo?.toJsonString())

        JsonFields.putIfNotNull(json, "ESIM_STATUS", report.esimInfo?.toJsonString())

        JsonFields.putIfNotNull(json, "DEVICE_SETTINGS", report.telephonyFlags?.toJsonString())

        JsonFields.putIfNotNull(json, "SIGNAL_STRENGTH_FIELDS", report.signalInfo?.toJsonString())

        // dataUsage is written with its own toJsonString and read back by
        // DataTrafficInfo.fromJsonString, so those two must agree on the format.
        val dataUsage = report.dataUsage
        JsonFields.putIfNotNull(json, "DATA_USAGE", dataUsage?.toJsonString())

        JsonFields.putIfNotNull(json, "TELEPHONY_DISPLAY_INFO", report.displayNetworkInfo?.toJsonString())

        JsonFields.putIfNotNull(json, "TELEPHONY_PHYSICAL_CHANNEL_CONFIG",report.physicalChannelInfo?.toJsonString())

        // The elapsed time is stored as a number under ELAPSED_REAL_TIME, and the decoder reads it
        // as a Long.
        JsonFields.putIfNotNull(json, "ELAPSED_REAL_TIME", report.elapsedRealTime)

        // AUDIO_MODE is always written, because the decoder reads it with getInt and fails without
        // it.
        json.put("AUDIO_MODE", report.audioMode)
        return json
    }

    /**
     * Writes the shared fields through super.encode, then TIME, then the four traceroute values
     * only when they are non-null. decode parses TRACEROUTE and TR_EVENTS back with JSONArray, so
     * those two values must print as JSON arrays.
     */
    fun tracerouteToJson(traceroute: TracerouteReport): JSONObject {
        val json = super.encode(traceroute)
        // TIME is written with plain put, so any value super.encode already placed under TIME is
        // replaced by traceroute.time.
        json.put("TIME", traceroute.time)
        JsonFields.putIfNotNull(json, "TRACEROUTE", traceroute.traceroute)
        JsonFields.putIfNotNull(json, "TR_EVENTS", traceroute.events)
        JsonFields.putIfNotNull(json, "TR_ENDPOINT", traceroute.endpoint)
        JsonFields.putIfNotNull(json, "TR_IP_ADDRESS", traceroute.ipAddress)

        return json
    }
}
