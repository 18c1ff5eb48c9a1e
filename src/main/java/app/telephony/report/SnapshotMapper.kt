/*
 * Turns device telemetry objects into flat string-keyed maps, or a list into text, for reporting.
 * A SnapshotMapper is built with a fixed kind, and its apply method casts the untyped input to
 * match it. A telephony snapshot becomes a HashMap with one upper-case key per reported field, and
 * a UDPP record becomes a two-entry map. For a snapshot, apply writes most field groups inline and
 * then passes the same map to the put helper methods, which add their own key groups. Nullable
 * booleans become 1 or 0, and a missing nested section sends null for every key it would have
 * filled.
 */
package app.telephony.report

import app.json.JsonFields
import model.DataTrafficInfo
import model.DisplayNetworkInfo
import model.EsimInfo
import model.PhysicalChannelInfo
import model.PublicIpInfo
import model.ScreenInfo
import model.SignalInfo
import model.TelephonySnapshot
import model.UdppRecord
import model.WcdmaCellInfo
import mapping.Mapper

/**
 * The Mapper contract is a single untyped apply, so the caller must pass an input whose runtime
 * type matches kind. A mismatched or null input makes the cast in the chosen branch throw rather
 * than return a value.
 */
class SnapshotMapper(val kind: Int) : Mapper {
    // kind picks the input: 0 = telephony snapshot, 1 = UDPP record, otherwise a list rendered as text
    override fun apply(t: Any?): Any? = when (kind) {
        0 -> {
            // The cast is unchecked against kind, so a null or wrongly typed t throws here before
            // any map is built.
            val snapshot = t as TelephonySnapshot
            // A fresh map is made on each call and apply returns it to the caller, so separate
            // calls never share state. Keys are plain strings, and writing the same key again
            // replaces the earlier value, so the order of writes below decides which value a
            // repeated key keeps.
            HashMap<String, Any?>().apply {
                // These first plain put calls store the key even when the value is null, because
                // HashMap accepts null values. So these keys always appear in the result.
                put("_id", snapshot.id)
                put("TIME", snapshot.time)
                put("NAME", snapshot.name)
                put("ANDROID_SDK", snapshot.androidSdk)
                // This key, and most that follow, go through JsonFields.putIfNotNull and not put.
                JsonFields.putIfNotNull(this, "ANDROID_VRS", snapshot.androidVrs)
                // Like the lines around it, this uses put directly, so the key is present even
                // when the value is null.
                put("APP_VRS_CODE", snapshot.appVrsCode)
                put("CLIENT_VRS_CODE", snapshot.clientVrsCode)
                put("APP_VRS_CODE", snapshot.appVrsCode)
                put("DC_VRS_CODE", snapshot.dcVrsCode)
                put("DB_VRS_CODE", snapshot.dbVrsCode)
                put("REPORT_CONFIG_REVISION", snapshot.reportConfigRevision)
                put("REPORT_CONFIG_ID", snapshot.reportConfigId)
                put("CONFIG_HASH", snapshot.configHash)
                put("COHORT_ID", snapshot.cohortId)
                put("NETWORK_CONNECTION_TYPE", snapshot.networkConnectionType)
                JsonFields.putIfNotNull(this, "CELLS_INFO", snapshot.cellsInfo)
                // Each nested section is read once into a local and then accessed through safe
                // calls. If the section is null, every key in its group receives null instead of
                // throwing.
                val flags = snapshot.telephonyFlags
                // The boolean is mapped to 1 for true and 0 for false, and null stays null. For
                // example, dataEnabled = false stores 0, and a null flags object passes null.
                JsonFields.putIfNotNull(this, "DATA_ENABLED", flags?.dataEnabled?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "PREFERRED_NETWORK_MODE", flags?.preferredNetworkMode)
                JsonFields.putIfNotNull(this, "ADAPTIVE_CONNECTIVITY_ENABLED", flags?.adaptiveConnectivityEnabled?.let { if (it) 1 else 0 })
                // Service-state booleans use the same 1/0 mapping, while strings, numbers and
                // lists are passed as they are.
                val serviceState = snapshot.serviceState
                JsonFields.putIfNotNull(this, "SS_IS_MANUAL", serviceState?.isManual?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "SS_OPERATOR_ALPHA_LNG", serviceState?.operatorAlphaLong)
                JsonFields.putIfNotNull(this, "SS_OPERATOR_NUM", serviceState?.operatorNumeric)
                JsonFields.putIfNotNull(this, "SS_ROAMING", serviceState?.roaming?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "SS_STATE", serviceState?.state)
                JsonFields.putIfNotNull(this, "SS_IS_USING_CARRIER_AGGREGATION", serviceState?.isUsingCarrierAggregation?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "SS_STRING_VALUE", serviceState?.stringValue)
                JsonFields.putIfNotNull(this, "SS_CELL_BANDWIDTHS", serviceState?.cellBandwidths)
                JsonFields.putIfNotNull(this, "SS_UPDATE_TIME", serviceState?.updateTime)
                JsonFields.putIfNotNull(this, "NETWORK_REGISTRATION_INFO", serviceState?.networkRegistrationInfo)
                val permission = snapshot.permissionState
                // These permission values pass through unchanged, because let { it } returns its
                // input, so they do not get the 1/0 mapping used for other booleans.
                JsonFields.putIfNotNull(this, "PM_READ_PHONE_STATE", permission?.readPhoneState?.let { it })
                JsonFields.putIfNotNull(this, "PM_ACCESS_FINE_LOCATION", permission?.fineLocation?.let { it })
                JsonFields.putIfNotNull(this, "PM_ACCESS_COARSE_LOCATION", permission?.coarseLocation?.let { it })
                JsonFields.putIfNotNull(this, "PM_ACCESS_BACKGROUND_LOCATION", permission?.backgroundLocation)
                // The location group is written only when the section exists and has both
                // coordinates.
                val locationInfo = snapshot.locationInfo
                // If either latitude or longitude is null, none of the location keys below are
                // attempted. This holds even when altitude, accuracy or provider are present; for
                // example, latitude 10.0 with a null longitude writes no LOC_ keys here.
                if (locationInfo != null && locationInfo.latitude != null && locationInfo.longitude != null) {
                    JsonFields.putIfNotNull(this, "ALTITUDE", locationInfo.altitude)
                    JsonFields.putIfNotNull(this, "LATITUDE", locationInfo.latitude)
                    JsonFields.putIfNotNull(this, "LONGITUDE", locationInfo.longitude)
                    JsonFields.putIfNotNull(this, "LOC_ACCURACY", locationInfo.accuracy)
                    JsonFields.putIfNotNull(this, "LOC_AGE", locationInfo.age)
                    JsonFields.putIfNotNull(this, "LOC_MOCKING_ENABLED", locationInfo.mockingEnabled?.let { if (it) 1 else 0 })
                    JsonFields.putIfNotNull(this, "LOC_SPEED", locationInfo.speed)
                    JsonFields.putIfNotNull(this, "LOC_TIME", locationInfo.time)
                    JsonFields.putIfNotNull(this, "LOC_PROVIDER", locationInfo.provider)
                }
                // The enabled flag is handled apart from the coordinate check above, so
                // LOC_ENABLED can be written even when no position is known.
                val locationEnabled = snapshot.locationEnabled
                if (locationEnabled != null) {
                    // Inside the null check only enabled is read, and it gets the usual 1/0
                    // mapping.
                    JsonFields.putIfNotNull(this, "LOC_ENABLED", locationEnabled.enabled?.let { if (it) 1 else 0 })
                }
                // Subscription fields are written in one group. The SIM role flags are mapped to
                // 1/0, and ids, names and lists pass through as they are.
                val subscription = snapshot.subscriptionInfo
                JsonFields.putIfNotNull(this, "SB_ACTIVE_COUNT", subscription?.activeCount)
                JsonFields.putIfNotNull(this, "SB_CARRIER_NAME", subscription?.carrierName)
                JsonFields.putIfNotNull(this, "SB_DATA_ROAMING", subscription?.dataRoaming)
                JsonFields.putIfNotNull(this, "SB_DISPLAY_NAME", subscription?.displayName)
                JsonFields.putIfNotNull(this, "SB_ID", subscription?.id)
                JsonFields.putIfNotNull(this, "SB_IS_DATA_SIM", subscription?.isDataSim?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "SB_IS_DEFAULT_SIM", subscription?.isDefaultSim?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "SB_IS_SMS_SIM", subscription?.isSmsSim?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "SB_IS_VOICE_SIM", subscription?.isVoiceSim?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "SB_MCCMNC_LIST", subscription?.mccmncList)
                JsonFields.putIfNotNull(this, "SB_NETWORK_ID", subscription?.networkId)
                JsonFields.putIfNotNull(this, "SB_SLOT_INDEX", subscription?.slotIndex)
                JsonFields.putIfNotNull(this, "SB_CARD_ID", subscription?.cardId)
                JsonFields.putIfNotNull(this, "SB_IS_EMBEDDED", subscription?.isEmbedded?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "SB_ACTIVE_DATA_ID", subscription?.activeDataId)
                // Telephony state mixes raw values, which pass through unchanged, with booleans
                // that are mapped to 1/0.
                val telephonyState = snapshot.telephonyState
                JsonFields.putIfNotNull(this, "CALL_STATE", telephonyState?.callState)
                JsonFields.putIfNotNull(this, "DATA_ACTIVITY", telephonyState?.dataActivity)
                JsonFields.putIfNotNull(this, "DATA_STATE", telephonyState?.dataState)
                JsonFields.putIfNotNull(this, "IS_NETWORK_ROAMING", telephonyState?.isNetworkRoaming?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "CAPABILITY_SLICING_SUPPORTED", telephonyState?.isSlicingSupported?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NETWORK_ID", telephonyState?.networkId)
                JsonFields.putIfNotNull(this, "NETWORK_ID_SIM", telephonyState?.networkIdSim)
                JsonFields.putIfNotNull(this, "NETWORK_NAME", telephonyState?.networkName)
                JsonFields.putIfNotNull(this, "NETWORK_NAME_SIM", telephonyState?.networkNameSim)
                JsonFields.putIfNotNull(this, "NETWORK_TYPE_INT", telephonyState?.networkTypeInt)
                JsonFields.putIfNotNull(this, "VOICE_NETWORK_TYPE_INT", telephonyState?.voiceNetworkTypeInt)
                JsonFields.putIfNotNull(this, "ACTIVE_MODEM_COUNT", telephonyState?.activeModemCount)
                JsonFields.putIfNotNull(this, "SUPPORTED_MODEM_COUNT", telephonyState?.supportedModemCount)
                JsonFields.putIfNotNull(this, "IS_DATA_CAPABLE", telephonyState?.isDataCapable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "IS_DATA_CONNECTION_ALLOWED", telephonyState?.isDataConnectionAllowed?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "DATA_DISABLED_REASONS", telephonyState?.dataDisabledReasons)
                // App-standby flags are mapped to 1/0, and the bucket value is passed unchanged.
                val appStandby = snapshot.appStandby
                JsonFields.putIfNotNull(this, "IS_APP_INACTIVE", appStandby?.isAppInactive?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "FOREGROUND_APP_PROCESS", appStandby?.foregroundAppProcess?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "IS_DEVICE_IDLE", appStandby?.isDeviceIdle?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "IS_POWER_SAVE_MODE", appStandby?.isPowerSaveMode?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "APP_STANDBY_BUCKET", appStandby?.bucket)
                // The experimental value is taken straight from the snapshot with no conversion.
                JsonFields.putIfNotNull(this, "EXPERIMENTAL", snapshot.experimental)
                // Wi-Fi values pass through unchanged, except the boolean flags hiddenSsid,
                // is80211mc, passpoint and wifiOn, which become 1/0. The WIFI_ON key has no WF_
                // prefix even though it comes from this same section.
                val wifi = snapshot.wifiInfo
                JsonFields.putIfNotNull(this, "WF_BSSID", wifi?.bssid)
                JsonFields.putIfNotNull(this, "WF_FREQ", wifi?.freq)
                JsonFields.putIfNotNull(this, "WF_SSID", wifi?.ssid)
                JsonFields.putIfNotNull(this, "WF_HIDDEN_SSID", wifi?.hiddenSsid?.let { if (it) 1 else 0})
                JsonFields.putIfNotNull(this, "WF_LINK_SPD", wifi?.linkSpeed)
                JsonFields.putIfNotNull(this, "WF_RSSI", wifi?.rssi)
                JsonFields.putIfNotNull(this, "WF_IP", wifi?.ip)
                JsonFields.putIfNotNull(this, "WF_SUPPLICANT_STATE", wifi?.supplicantState)
                JsonFields.putIfNotNull(this, "WF_CAPABILITIES", wifi?.capabilities)
                JsonFields.putIfNotNull(this, "WF_CENTER_FQ_0", wifi?.centerFq0)
                JsonFields.putIfNotNull(this, "WF_CENTER_FQ_1", wifi?.centerFq1)
                JsonFields.putIfNotNull(this, "WF_CHANNEL_WD", wifi?.channelWidth)
                JsonFields.putIfNotNull(this, "WF_FQ", wifi?.fq)
                JsonFields.putIfNotNull(this, "WF_80211MC", wifi?.is80211mc?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "WF_PASSPOINT", wifi?.passpoint?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "WF_LEVEL", wifi?.level)
                JsonFields.putIfNotNull(this, "WF_OPERATOR_NAME", wifi?.operatorName)
                JsonFields.putIfNotNull(this, "WF_VENUE_NAME", wifi?.venueName)
                JsonFields.putIfNotNull(this, "WF_SCAN_AGE", wifi?.scanAge)
                JsonFields.putIfNotNull(this, "WIFI_ON", wifi?.wifiOn?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "WF_STANDARD", wifi?.standard)
                JsonFields.putIfNotNull(this, "WF_SUBSCRIPTION_ID", wifi?.subscriptionId)
                // DHCP values are copied as they are, with no formatting applied here.
                val dhcp = snapshot.dhcpInfo
                JsonFields.putIfNotNull(this, "DHCP_DNS1", dhcp?.dns1)
                JsonFields.putIfNotNull(this, "DHCP_DNS2", dhcp?.dns2)
                JsonFields.putIfNotNull(this, "DHCP_GATEWAY", dhcp?.gateway)
                JsonFields.putIfNotNull(this, "DHCP_IP", dhcp?.ip)
                JsonFields.putIfNotNull(this, "DHCP_LEASE_DUR", dhcp?.leaseDuration)
                JsonFields.putIfNotNull(this, "DHCP_NETMASK", dhcp?.netmask)
                JsonFields.putIfNotNull(this, "DHCP_SERVER_ADDR", dhcp?.serverAddress)
                // Every capability flag in this group becomes 1/0. The two bandwidth values and
                // nothing else in the group are passed unchanged.
                val networkCaps = snapshot.networkCapabilities
                JsonFields.putIfNotNull(this, "NC_IS_CAPTIVE_PORTAL", networkCaps?.isCaptivePortal?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_CBS_AVAILABLE", networkCaps?.isCbsAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_DUN_AVAILABLE", networkCaps?.isDunAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_EIMS_AVAILABLE", networkCaps?.isEimsAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_FOREGROUND_APPS", networkCaps?.isForegroundApps?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_FOTA_AVAILABLE", networkCaps?.isFotaAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_IA_AVAILABLE", networkCaps?.isIaAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_IMS_AVAILABLE", networkCaps?.isImsAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_INTERNET_AVAILABLE", networkCaps?.isInternetAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_MMS_AVAILABLE", networkCaps?.isMmsAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_RCS_AVAILABLE", networkCaps?.isRcsAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_SUPL_AVAILABLE", networkCaps?.isSuplAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_WIFI_P2P_AVAILABLE", networkCaps?.isWifiP2pAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_XCAP_AVAILABLE", networkCaps?.isXcapAvailable?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_NOT_CONGESTED", networkCaps?.isNotCongested?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_NOT_METERED", networkCaps?.isNotMetered?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_NOT_RESTRICTED", networkCaps?.isNotRestricted?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_NOT_ROAMING", networkCaps?.isNotRoaming?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_NOT_SUSPENDED", networkCaps?.isNotSuspended?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_NOT_VPN", networkCaps?.isNotVpn?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_TRUSTED", networkCaps?.isTrusted?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_VALIDATED", networkCaps?.isValidated?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_TRANSPORT_BLUETOOTH", networkCaps?.isTransportBluetooth?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_TRANSPORT_CELLULAR", networkCaps?.isTransportCellular?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_TRANSPORT_ETHERNET", networkCaps?.isTransportEthernet?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_TRANSPORT_LOWPAN", networkCaps?.isTransportLowpan?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_TRANSPORT_VPN", networkCaps?.isTransportVpn?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_TRANSPORT_WIFI", networkCaps?.isTransportWifi?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_TRANSPORT_WIFI_AWARE", networkCaps?.isTransportWifiAware?.let { if (it) 1 else 0 })
                // Bandwidths are copied raw; the unit is whatever the capabilities section holds.
                JsonFields.putIfNotNull(this, "NC_UPSTREAM_BANDWIDTH_KBPS", networkCaps?.upstreamBandwidthKbps)
                JsonFields.putIfNotNull(this, "NC_DOWNSTREAM_BANDWIDTH_KBPS", networkCaps?.downstreamBandwidthKbps)
                JsonFields.putIfNotNull(this, "NC_IS_NETWORK_ENTERPRISE", networkCaps?.isNetworkEnterprise?.let { if (it) 1 else 0 })
                JsonFields.putIfNotNull(this, "NC_IS_CONNECTED_TO_HEAD_UNIT", networkCaps?.isConnectedToHeadUnit?.let { if (it) 1 else 0 })
                // Battery values are copied as they are, except present, which becomes 1/0.
                val battery = snapshot.batteryInfo
                JsonFields.putIfNotNull(this, "BT_LEVEL", battery?.level)
                JsonFields.putIfNotNull(this, "BT_SCALE", battery?.scale)
                JsonFields.putIfNotNull(this, "BT_HEALTH", battery?.health)
                JsonFields.putIfNotNull(this, "BT_PLUGGED", battery?.plugged)
                JsonFields.putIfNotNull(this, "BT_STATUS", battery?.status)
                JsonFields.putIfNotNull(this, "BT_TECH", battery?.tech)
                JsonFields.putIfNotNull(this, "BT_TEMP", battery?.temp)
                JsonFields.putIfNotNull(this, "BT_VOLT", battery?.volt)
                JsonFields.putIfNotNull(this, "BT_PRESENT", battery?.present?.let { if (it) 1 else 0 })
                // GSM cell identity keys use a GSM_ prefix, while the signal readings from the
                // same section use CS_GSM_.
                val gsm = snapshot.gsmCellInfo
                JsonFields.putIfNotNull(this, "GSM_CID", gsm?.cid)
                JsonFields.putIfNotNull(this, "GSM_LAC", gsm?.lac)
                JsonFields.putIfNotNull(this, "GSM_MCC", gsm?.mcc)
                JsonFields.putIfNotNull(this, "GSM_MNC", gsm?.mnc)
                JsonFields.putIfNotNull(this, "GSM_ARFCN", gsm?.arfcn)
                JsonFields.putIfNotNull(this, "GSM_BSIC", gsm?.bsic)
                JsonFields.putIfNotNull(this, "CS_GSM_ASU", gsm?.asu)
                JsonFields.putIfNotNull(this, "CS_GSM_DBM", gsm?.dbm)
                JsonFields.putIfNotNull(this, "CS_GSM_LEVEL", gsm?.level)
                // LTE identity keys use an LTE_ prefix, and signal readings use CS_LTE_. The later
                // lteSignal section writes separate LTE_RSRP, LTE_RSRQ, LTE_RSSNR and LTE_CQI
                // keys, so CS_LTE_RSRQ and LTE_RSRQ do not overwrite each other.
                val lte = snapshot.lteCellInfo
                JsonFields.putIfNotNull(this, "LTE_CI", lte?.ci)
                JsonFields.putIfNotNull(this, "LTE_PCI", lte?.pci)
                JsonFields.putIfNotNull(this, "LTE_TAC", lte?.tac)
                JsonFields.putIfNotNull(this, "LTE_MCC", lte?.mcc)
                JsonFields.putIfNotNull(this, "LTE_MNC", lte?.mnc)
                JsonFields.putIfNotNull(this, "LTE_EARFCN", lte?.earfcn)
                JsonFields.putIfNotNull(this, "CS_LTE_ASU", lte?.asu)
                JsonFields.putIfNotNull(this, "CS_LTE_RSRQ", lte?.rsrq)
                JsonFields.putIfNotNull(this, "CS_LTE_RSSNR", lte?.rssnr)
                JsonFields.putIfNotNull(this, "CS_LTE_DBM", lte?.dbm)
                JsonFields.putIfNotNull(this, "CS_LTE_LEVEL", lte?.level)
                JsonFields.putIfNotNull(this, "CS_LTE_TIMING_ADVANCE", lte?.timingAdvance)
                JsonFields.putIfNotNull(this, "LTE_CI_CONNECTION_STATUS", lte?.ciConnectionStatus)
                // CDMA and EVDO readings from one section are written under CDMA_, CS_CDMA_ and
                // CS_EVDO_ prefixes.
                val cdma = snapshot.cdmaCellInfo
                JsonFields.putIfNotNull(this, "CDMA_BSID", cdma?.bsid)
                JsonFields.putIfNotNull(this, "CDMA_SYS_ID", cdma?.sysId)
                JsonFields.putIfNotNull(this, "CDMA_NET_ID", cdma?.netId)
                JsonFields.putIfNotNull(this, "CDMA_LAT", cdma?.lat)
                JsonFields.putIfNotNull(this, "CDMA_LNG", cdma?.lng)
                JsonFields.putIfNotNull(this, "CS_CDMA_ASU", cdma?.asu)
                JsonFields.putIfNotNull(this, "CS_CDMA_DBM", cdma?.dbm)
                JsonFields.putIfNotNull(this, "CS_CDMA_ECIO", cdma?.ecio)
                JsonFields.putIfNotNull(this, "CS_CDMA_LEVEL", cdma?.level)
                JsonFields.putIfNotNull(this, "CS_EVDO_DBM", cdma?.evdoDbm)
                JsonFields.putIfNotNull(this, "CS_EVDO_ECIO", cdma?.evdoEcio)
                JsonFields.putIfNotNull(this, "CS_EVDO_LEVEL", cdma?.evdoLevel)
                JsonFields.putIfNotNull(this, "CS_EVDO_SNR", cdma?.evdoSnr)
                // From here on, several groups are written by helper methods that add to this same
                // map rather than returning a new one.
                putWcdmaCells(snapshot.wcdmaCellInfo, this)
                // Carrier identity from the SIM is kept under SIM_ keys, which are separate from
                // the SB_CARRIER_NAME key written from the subscription section.
                val simCarrier = snapshot.simCarrierInfo
                JsonFields.putIfNotNull(this, "SIM_CARRIER_ID", simCarrier?.carrierId)
                JsonFields.putIfNotNull(this, "SIM_CARRIER_NAME", simCarrier?.carrierName)
                JsonFields.putIfNotNull(this, "SIM_SPECIFIC_CARRIER_ID", simCarrier?.specificCarrierId)
                JsonFields.putIfNotNull(this, "SIM_SPECIFIC_CARRIER_NAME", simCarrier?.specificCarrierName)
                // These LTE_ keys come from a separate signal section and do not clash with the
                // CS_LTE_ keys written above.
                val lteSignal = snapshot.lteSignalInfo
                JsonFields.putIfNotNull(this, "LTE_RSRP", lteSignal?.rsrp)
                JsonFields.putIfNotNull(this, "LTE_RSRQ", lteSignal?.rsrq)
                JsonFields.putIfNotNull(this, "LTE_RSSNR", lteSignal?.rssnr)
                JsonFields.putIfNotNull(this, "LTE_CQI", lteSignal?.cqi)
                // The order of these helper calls matters only if two of them write the same key,
                // in which case the later call wins. Their current key sets do not overlap.
                putScreenState(snapshot.screenInfo, this)
                putEsimInfo(snapshot.esimInfo, this)
                putSignalStrength(snapshot.signalInfo, this)
                putDisplayNetwork(snapshot.displayNetworkInfo, this)
                putPublicIp(snapshot.publicIpInfo, this)
                putDataTraffic(snapshot.dataTrafficInfo, this)
                putPhysicalChannel(snapshot.physicalChannelInfo, this)
                // These two top-level values are written last and taken straight from the
                // snapshot.
                JsonFields.putIfNotNull(this, "ELAPSED_REAL_TIME", snapshot.elapsedRealTime)
                JsonFields.putIfNotNull(this, "AUDIO_MODE", snapshot.audioMode)
            }
        }
        1 -> {
            // The UDPP branch uses the same unchecked cast, so a null or non-UdppRecord input
            // throws here.
            val udppRecord = t as UdppRecord
            // Both keys use plain put, so they are always present, even with null values, and the
            // map has exactly two entries.
            HashMap<String, Any?>().apply {
                put("UDPP_TEST_NAME", udppRecord.testName)
                put("UDPP_EVENTS", udppRecord.events)
            }
        }
        else -> listToString(t as List<*>)
    }

    /**
     * Writes the WCDMA identity and signal keys into the caller's map and returns nothing. A null
     * cell sends null for all nine keys.
     */
    fun putWcdmaCells(cell: WcdmaCellInfo?, map: HashMap<String, Any?>) {
        map.apply {
            JsonFields.putIfNotNull(this, "WCDMA_CID", cell?.cid)
            JsonFields.putIfNotNull(this, "WCDMA_LAC", cell?.lac)
            JsonFields.putIfNotNull(this, "WCDMA_MCC", cell?.mcc)
            JsonFields.putIfNotNull(this, "WCDMA_MNC", cell?.mnc)
            JsonFields.putIfNotNull(this, "WCDMA_PSC", cell?.psc)
            JsonFields.putIfNotNull(this, "WCDMA_UARFCN", cell?.uarfcn)
            JsonFields.putIfNotNull(this, "CS_WCDMA_ASU", cell?.asu)
            JsonFields.putIfNotNull(this, "CS_WCDMA_DBM", cell?.dbm)
            JsonFields.putIfNotNull(this, "CS_WCDMA_LEVEL", cell?.level)
        }
    }

    /**
     * Adds the screen-on and screen-locked flags as 1, 0 or null to the given map. A null
     * screenState gives null for both.
     */
    fun putScreenState(screenState: ScreenInfo?, map: HashMap<String, Any?>) {
        map.apply {
            JsonFields.putIfNotNull(this, "SCREEN_ON", screenState?.screenOn?.let { if (it) 1 else 0 })
            JsonFields.putIfNotNull(this, "SCREEN_LOCKED",
                screenState?.screenLocked?.let { if (it) 1 else 0 })
        }
    }

    /**
     * Adds the eSIM enabled flag as 1/0, plus the raw OS version and default eUICC card id. A null
     * esim gives null for all three.
     */
    fun putEsimInfo(esim: EsimInfo?, map: HashMap<String, Any?>) {
        map.apply {
            JsonFields.putIfNotNull(this, "IS_ESIM_ENABLED", esim?.isEsimEnabled?.let { if (it) 1 else 0 })
            JsonFields.putIfNotNull(this, "ESIM_OS_VERSION", esim?.osVersion)
            JsonFields.putIfNotNull(this, "ESIM_CARD_ID_FOR_DEFAULT_EUICC", esim?.cardIdForDefaultEuicc)
        }
    }

    /**
     * Copies the signal-strength values unchanged into the shared map under keys without the CS_
     * prefix. This keeps them apart from the CS_CDMA_ and CS_EVDO_ keys written from the CDMA cell
     * section.
     */
    fun putSignalStrength(sig: SignalInfo?, map: HashMap<String, Any?>) {
        map.apply {
            JsonFields.putIfNotNull(this, "GSM_SIGNAL_STRENGTH", sig?.gsmSignalStrength)
            JsonFields.putIfNotNull(this, "GSM_BIT_ERROR_RATE", sig?.gsmBitErrorRate)
            JsonFields.putIfNotNull(this, "CDMA_DBM", sig?.cdmaDbm)
            JsonFields.putIfNotNull(this, "CDMA_ECIO", sig?.cdmaEcio)
            JsonFields.putIfNotNull(this, "EVDO_DBM", sig?.evdoDbm)
            JsonFields.putIfNotNull(this, "EVDO_ECIO", sig?.evdoEcio)
            JsonFields.putIfNotNull(this, "EVDO_SNR", sig?.evdoSnr)
            JsonFields.putIfNotNull(this, "SIGNAL_STRENGTH_STRING", sig?.strengthString)
            JsonFields.putIfNotNull(this, "SIGNAL_STRENGTH_TIME", sig?.strengthTime)
        }
    }

    /**
     * Writes the display network type, override type and update time unchanged. A null disp gives
     * null for all three keys.
     */
    fun putDisplayNetwork(disp: DisplayNetworkInfo?, map: HashMap<String, Any?>
    ) {
        map.apply {
            JsonFields.putIfNotNull(this, "DISPLAY_NETWORK_TYPE_INT", disp?.networkType)
            JsonFields.putIfNotNull(this, "DISPLAY_OVERRIDE_NETWORK_TYPE_INT", disp?.overrideNetworkType)
            JsonFields.putIfNotNull(this, "DISPLAY_NETWORK_TYPE_UPDATE_TIME", disp?.updateTime)
        }
    }

    /**
     * Writes the last public IP, its timestamp and the IP list unchanged into the map. A null
     * section gives null for all three.
     */
    fun putPublicIp(public: PublicIpInfo?, map: HashMap<String, Any?>
    ) {
        map.apply {
            JsonFields.putIfNotNull(this, "LAST_PUBLIC_IP", public?.lastPublicIp)
            JsonFields.putIfNotNull(this, "LAST_PUBLIC_IP_TIMESTAMP", public?.timestamp)
            JsonFields.putIfNotNull(this, "LAST_PUBLIC_IPS", public?.ips)
        }
    }

    /**
     * Writes the traffic counters under DT_DELTA_ keys for per-interval deltas together with their
     * interval, and DT_TOT_ keys for totals, each split by Wi-Fi and cellular. All values are
     * copied as they are, and a null dataTraffic gives null for every key.
     */
    fun putDataTraffic(dataTraffic: DataTrafficInfo?, map: HashMap<String, Any?>) {
        map.apply {
            JsonFields.putIfNotNull(this, "DT_DELTA_TX_BYTES_WIFI", dataTraffic?.txBytesWifiDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_RX_BYTES_WIFI", dataTraffic?.rxBytesWifiDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_TX_BYTES_CELL", dataTraffic?.txBytesCellDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_RX_BYTES_CELL", dataTraffic?.rxBytesCellDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_INTERVAL", dataTraffic?.interval)
            JsonFields.putIfNotNull(this, "DT_DELTA_TX_DROPS_WIFI", dataTraffic?.txDropsWifiDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_TX_PACKETS_WIFI", dataTraffic?.txPacketsWifiDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_TX_DROPS_CELL", dataTraffic?.txDropsCellDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_TX_PACKETS_CELL", dataTraffic?.txPacketsCellDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_RX_DROPS_WIFI", dataTraffic?.rxDropsWifiDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_RX_PACKETS_WIFI", dataTraffic?.rxPacketsWifiDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_RX_DROPS_CELL", dataTraffic?.rxDropsCellDelta)
            JsonFields.putIfNotNull(this, "DT_DELTA_RX_PACKETS_CELL", dataTraffic?.rxPacketsCellDelta)
            JsonFields.putIfNotNull(this, "DT_TOT_TX_DROPS_WIFI", dataTraffic?.txDropsWifiTot)
            JsonFields.putIfNotNull(this, "DT_TOT_TX_PACKETS_WIFI", dataTraffic?.txPacketsWifiTot)
            JsonFields.putIfNotNull(this, "DT_TOT_TX_DROPS_CELL", dataTraffic?.txDropsCellTot)
            JsonFields.putIfNotNull(this, "DT_TOT_TX_PACKETS_CELL", dataTraffic?.txPacketsCellTot)
            JsonFields.putIfNotNull(this, "DT_TOT_RX_DROPS_WIFI", dataTraffic?.rxDropsWifiTot)
            JsonFields.putIfNotNull(this, "DT_TOT_RX_PACKETS_WIFI", dataTraffic?.rxPacketsWifiTot)
            JsonFields.putIfNotNull(this, "DT_TOT_RX_DROPS_CELL", dataTraffic?.rxDropsCellTot)
            JsonFields.putIfNotNull(this, "DT_TOT_RX_PACKETS_CELL", dataTraffic?.rxPacketsCellTot)
            JsonFields.putIfNotNull(this, "DT_TOT_RX_BYTES_CELL", dataTraffic?.rxBytesCellTot)
            JsonFields.putIfNotNull(this, "DT_TOT_RX_BYTES_WIFI", dataTraffic?.rxBytesWifiTot)
            JsonFields.putIfNotNull(this, "DT_TOT_TX_BYTES_CELL", dataTraffic?.txBytesCellTot)
            JsonFields.putIfNotNull(this, "DT_TOT_TX_BYTES_WIFI", dataTraffic?.txBytesWifiTot)
        }
    }

    /**
     * Writes the physical channel config string and its timestamp unchanged. A null ph gives null
     * for both keys.
     */
    fun putPhysicalChannel(ph: PhysicalChannelInfo?, map: HashMap<String, Any?>
    ) {
        map.apply {
            JsonFields.putIfNotNull(this, "PHYSICAL_CHANNEL_CONFIG_STRING", ph?.configString)
            JsonFields.putIfNotNull(this, "PHYSICAL_CHANNEL_CONFIG_TIMESTAMP", ph?.configTimestamp)
        }
    }

    /**
     * Converts each element with toString, so a null element becomes the text null, and then uses
     * ArrayList's own toString. For example, [1, null, "x"] becomes "[1, null, x]" with unquoted
     * items, and an empty list becomes "[]".
     */
    fun listToString(input: List<*>): String
    = ArrayList<String>().apply { input.forEach { add(it.toString()) } }.toString()
}
