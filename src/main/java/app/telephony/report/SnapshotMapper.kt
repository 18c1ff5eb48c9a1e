package app.telephony.report

import androidx.appcompat.R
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
 * Maps one of three input shapes, chosen by kind, into report data. Each branch casts t with an
 * unchecked `as`, so an input that does not match kind, or a null input, fails with an exception
 * instead of returning null. Every kind other than 0 and 1, negatives included, takes the list
 * branch.
 */
class SnapshotMapper(val kind: Int) : Mapper {
    // kind picks the input: 0 = telephony snapshot, 1 = UDPP record, otherwise a list rendered as text
    override fun apply(t: Any?): Any? = when (kind) {
        // Flattens the nested info objects of one snapshot into a single map, with a key prefix
        // per group (SS_, PM_, SB_, WF_, DHCP_, NC_, BT_, GSM_, LTE_, CDMA_ and so on). Any group
        // may be null. The `?.` chains then hand null for each of its keys instead of failing.
        0 -> {
            val snapshot = t as TelephonySnapshot
            // A new map is built on every call, so calls share no state. HashMap iteration order
            // is unspecified, so consumers must look values up by key and not rely on the order
            // they were added.
            HashMap<String, Any?>().apply {
                // HashMap.put stores null values too, so the keys written with put in this first
                // run are present even when the snapshot field is null.
                put("_id", snapshot.id)
                put("TIME", snapshot.time)
                put("NAME", snapshot.name)
                put("ANDROID_SDK", snapshot.androidSdk)
                // This key, and most that follow, go through R.string.i and not put.
                R.string.i(this, "ANDROID_VRS", snapshot.androidVrs)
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
                R.string.i(this, "CELLS_INFO", snapshot.cellsInfo)
                val flags = snapshot.telephonyFlags
                // Booleans are encoded as true → 1 and false → 0, and null stays null through
                // `?.let`. This keeps "unknown" apart from "false". For example, dataEnabled =
                // false gives 0, while a null telephonyFlags gives null.
                R.string.i(this, "DATA_ENABLED", flags?.dataEnabled?.let { if (it) 1 else 0 })
                R.string.i(this, "PREFERRED_NETWORK_MODE", flags?.preferredNetworkMode)
                R.string.i(this, "ADAPTIVE_CONNECTIVITY_ENABLED", flags?.adaptiveConnectivityEnabled?.let { if (it) 1 else 0 })
                val serviceState = snapshot.serviceState
                R.string.i(this, "SS_IS_MANUAL", serviceState?.isManual?.let { if (it) 1 else 0 })
                R.string.i(this, "SS_OPERATOR_ALPHA_LNG", serviceState?.operatorAlphaLong)
                R.string.i(this, "SS_OPERATOR_NUM", serviceState?.operatorNumeric)
                R.string.i(this, "SS_ROAMING", serviceState?.roaming?.let { if (it) 1 else 0 })
                R.string.i(this, "SS_STATE", serviceState?.state)
                R.string.i(this, "SS_IS_USING_CARRIER_AGGREGATION", serviceState?.isUsingCarrierAggregation?.let { if (it) 1 else 0 })
                R.string.i(this, "SS_STRING_VALUE", serviceState?.stringValue)
                R.string.i(this, "SS_CELL_BANDWIDTHS", serviceState?.cellBandwidths)
                R.string.i(this, "SS_UPDATE_TIME", serviceState?.updateTime)
                R.string.i(this, "NETWORK_REGISTRATION_INFO", serviceState?.networkRegistrationInfo)
                val permission = snapshot.permissionState
                R.string.i(this, "PM_READ_PHONE_STATE", permission?.readPhoneState?.let { it })
                R.string.i(this, "PM_ACCESS_FINE_LOCATION", permission?.fineLocation?.let { it })
                R.string.i(this, "PM_ACCESS_COARSE_LOCATION", permission?.coarseLocation?.let { it })
                R.string.i(this, "PM_ACCESS_BACKGROUND_LOCATION", permission?.backgroundLocation)
                val locationInfo = snapshot.locationInfo
                // The location group is written only when both latitude and longitude are
                // non-null. A fix with a latitude but no longitude sends none of these nine keys,
                // not even LOC_TIME or LOC_ACCURACY. Most other groups always pass every key, with
                // null values when the group is absent.
                if (locationInfo != null && locationInfo.latitude != null && locationInfo.longitude != null) {
                    R.string.i(this, "ALTITUDE", locationInfo.altitude)
                    R.string.i(this, "LATITUDE", locationInfo.latitude)
                    R.string.i(this, "LONGITUDE", locationInfo.longitude)
                    R.string.i(this, "LOC_ACCURACY", locationInfo.accuracy)
                    R.string.i(this, "LOC_AGE", locationInfo.age)
                    R.string.i(this, "LOC_MOCKING_ENABLED", locationInfo.mockingEnabled?.let { if (it) 1 else 0 })
                    R.string.i(this, "LOC_SPEED", locationInfo.speed)
                    R.string.i(this, "LOC_TIME", locationInfo.time)
                    R.string.i(this, "LOC_PROVIDER", locationInfo.provider)
                }
                val locationEnabled = snapshot.locationEnabled
                // LOC_ENABLED depends only on locationEnabled and not on the coordinate check
                // above, so it can appear when no location fix was written.
                if (locationEnabled != null) {
                    R.string.i(this, "LOC_ENABLED", locationEnabled.enabled?.let { if (it) 1 else 0 })
                }
                val subscription = snapshot.subscriptionInfo
                R.string.i(this, "SB_ACTIVE_COUNT", subscription?.activeCount)
                R.string.i(this, "SB_CARRIER_NAME", subscription?.carrierName)
                R.string.i(this, "SB_DATA_ROAMING", subscription?.dataRoaming)
                R.string.i(this, "SB_DISPLAY_NAME", subscription?.displayName)
                R.string.i(this, "SB_ID", subscription?.id)
                R.string.i(this, "SB_IS_DATA_SIM", subscription?.isDataSim?.let { if (it) 1 else 0 })
                R.string.i(this, "SB_IS_DEFAULT_SIM", subscription?.isDefaultSim?.let { if (it) 1 else 0 })
                R.string.i(this, "SB_IS_SMS_SIM", subscription?.isSmsSim?.let { if (it) 1 else 0 })
                R.string.i(this, "SB_IS_VOICE_SIM", subscription?.isVoiceSim?.let { if (it) 1 else 0 })
                R.string.i(this, "SB_MCCMNC_LIST", subscription?.mccmncList)
                R.string.i(this, "SB_NETWORK_ID", subscription?.networkId)
                R.string.i(this, "SB_SLOT_INDEX", subscription?.slotIndex)
                R.string.i(this, "SB_CARD_ID", subscription?.cardId)
                R.string.i(this, "SB_IS_EMBEDDED", subscription?.isEmbedded?.let { if (it) 1 else 0 })
                R.string.i(this, "SB_ACTIVE_DATA_ID", subscription?.activeDataId)
                val telephonyState = snapshot.telephonyState
                R.string.i(this, "CALL_STATE", telephonyState?.callState)
                R.string.i(this, "DATA_ACTIVITY", telephonyState?.dataActivity)
                R.string.i(this, "DATA_STATE", telephonyState?.dataState)
                R.string.i(this, "IS_NETWORK_ROAMING", telephonyState?.isNetworkRoaming?.let { if (it) 1 else 0 })
                R.string.i(this, "CAPABILITY_SLICING_SUPPORTED", telephonyState?.isSlicingSupported?.let { if (it) 1 else 0 })
                R.string.i(this, "NETWORK_ID", telephonyState?.networkId)
                R.string.i(this, "NETWORK_ID_SIM", telephonyState?.networkIdSim)
                R.string.i(this, "NETWORK_NAME", telephonyState?.networkName)
                R.string.i(this, "NETWORK_NAME_SIM", telephonyState?.networkNameSim)
                R.string.i(this, "NETWORK_TYPE_INT", telephonyState?.networkTypeInt)
                R.string.i(this, "VOICE_NETWORK_TYPE_INT", telephonyState?.voiceNetworkTypeInt)
                R.string.i(this, "ACTIVE_MODEM_COUNT", telephonyState?.activeModemCount)
                R.string.i(this, "SUPPORTED_MODEM_COUNT", telephonyState?.supportedModemCount)
                R.string.i(this, "IS_DATA_CAPABLE", telephonyState?.isDataCapable?.let { if (it) 1 else 0 })
                R.string.i(this, "IS_DATA_CONNECTION_ALLOWED", telephonyState?.isDataConnectionAllowed?.let { if (it) 1 else 0 })
                R.string.i(this, "DATA_DISABLED_REASONS", telephonyState?.dataDisabledReasons)
                val appStandby = snapshot.appStandby
                R.string.i(this, "IS_APP_INACTIVE", appStandby?.isAppInactive?.let { if (it) 1 else 0 })
                R.string.i(this, "FOREGROUND_APP_PROCESS", appStandby?.foregroundAppProcess?.let { if (it) 1 else 0 })
                R.string.i(this, "IS_DEVICE_IDLE", appStandby?.isDeviceIdle?.let { if (it) 1 else 0 })
                R.string.i(this, "IS_POWER_SAVE_MODE", appStandby?.isPowerSaveMode?.let { if (it) 1 else 0 })
                R.string.i(this, "APP_STANDBY_BUCKET", appStandby?.bucket)
                R.string.i(this, "EXPERIMENTAL", snapshot.experimental)
                val wifi = snapshot.wifiInfo
                R.string.i(this, "WF_BSSID", wifi?.bssid)
                R.string.i(this, "WF_FREQ", wifi?.freq)
                R.string.i(this, "WF_SSID", wifi?.ssid)
                R.string.i(this, "WF_HIDDEN_SSID", wifi?.hiddenSsid?.let { if (it) 1 else 0})
                R.string.i(this, "WF_LINK_SPD", wifi?.linkSpeed)
                R.string.i(this, "WF_RSSI", wifi?.rssi)
                R.string.i(this, "WF_IP", wifi?.ip)
                R.string.i(this, "WF_SUPPLICANT_STATE", wifi?.supplicantState)
                R.string.i(this, "WF_CAPABILITIES", wifi?.capabilities)
                R.string.i(this, "WF_CENTER_FQ_0", wifi?.centerFq0)
                R.string.i(this, "WF_CENTER_FQ_1", wifi?.centerFq1)
                R.string.i(this, "WF_CHANNEL_WD", wifi?.channelWidth)
                R.string.i(this, "WF_FQ", wifi?.fq)
                R.string.i(this, "WF_80211MC", wifi?.is80211mc?.let { if (it) 1 else 0 })
                R.string.i(this, "WF_PASSPOINT", wifi?.passpoint?.let { if (it) 1 else 0 })
                R.string.i(this, "WF_LEVEL", wifi?.level)
                R.string.i(this, "WF_OPERATOR_NAME", wifi?.operatorName)
                R.string.i(this, "WF_VENUE_NAME", wifi?.venueName)
                R.string.i(this, "WF_SCAN_AGE", wifi?.scanAge)
                R.string.i(this, "WIFI_ON", wifi?.wifiOn?.let { if (it) 1 else 0 })
                R.string.i(this, "WF_STANDARD", wifi?.standard)
                R.string.i(this, "WF_SUBSCRIPTION_ID", wifi?.subscriptionId)
                val dhcp = snapshot.dhcpInfo
                R.string.i(this, "DHCP_DNS1", dhcp?.dns1)
                R.string.i(this, "DHCP_DNS2", dhcp?.dns2)
                R.string.i(this, "DHCP_GATEWAY", dhcp?.gateway)
                R.string.i(this, "DHCP_IP", dhcp?.ip)
                R.string.i(this, "DHCP_LEASE_DUR", dhcp?.leaseDuration)
                R.string.i(this, "DHCP_NETMASK", dhcp?.netmask)
                R.string.i(this, "DHCP_SERVER_ADDR", dhcp?.serverAddress)
                val networkCaps = snapshot.networkCapabilities
                R.string.i(this, "NC_IS_CAPTIVE_PORTAL", networkCaps?.isCaptivePortal?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_CBS_AVAILABLE", networkCaps?.isCbsAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_DUN_AVAILABLE", networkCaps?.isDunAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_EIMS_AVAILABLE", networkCaps?.isEimsAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_FOREGROUND_APPS", networkCaps?.isForegroundApps?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_FOTA_AVAILABLE", networkCaps?.isFotaAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_IA_AVAILABLE", networkCaps?.isIaAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_IMS_AVAILABLE", networkCaps?.isImsAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_INTERNET_AVAILABLE", networkCaps?.isInternetAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_MMS_AVAILABLE", networkCaps?.isMmsAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_RCS_AVAILABLE", networkCaps?.isRcsAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_SUPL_AVAILABLE", networkCaps?.isSuplAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_WIFI_P2P_AVAILABLE", networkCaps?.isWifiP2pAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_XCAP_AVAILABLE", networkCaps?.isXcapAvailable?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_NOT_CONGESTED", networkCaps?.isNotCongested?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_NOT_METERED", networkCaps?.isNotMetered?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_NOT_RESTRICTED", networkCaps?.isNotRestricted?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_NOT_ROAMING", networkCaps?.isNotRoaming?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_NOT_SUSPENDED", networkCaps?.isNotSuspended?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_NOT_VPN", networkCaps?.isNotVpn?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_TRUSTED", networkCaps?.isTrusted?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_VALIDATED", networkCaps?.isValidated?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_TRANSPORT_BLUETOOTH", networkCaps?.isTransportBluetooth?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_TRANSPORT_CELLULAR", networkCaps?.isTransportCellular?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_TRANSPORT_ETHERNET", networkCaps?.isTransportEthernet?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_TRANSPORT_LOWPAN", networkCaps?.isTransportLowpan?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_TRANSPORT_VPN", networkCaps?.isTransportVpn?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_TRANSPORT_WIFI", networkCaps?.isTransportWifi?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_TRANSPORT_WIFI_AWARE", networkCaps?.isTransportWifiAware?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_UPSTREAM_BANDWIDTH_KBPS", networkCaps?.upstreamBandwidthKbps)
                R.string.i(this, "NC_DOWNSTREAM_BANDWIDTH_KBPS", networkCaps?.downstreamBandwidthKbps)
                R.string.i(this, "NC_IS_NETWORK_ENTERPRISE", networkCaps?.isNetworkEnterprise?.let { if (it) 1 else 0 })
                R.string.i(this, "NC_IS_CONNECTED_TO_HEAD_UNIT", networkCaps?.isConnectedToHeadUnit?.let { if (it) 1 else 0 })
                val battery = snapshot.batteryInfo
                R.string.i(this, "BT_LEVEL", battery?.level)
                R.string.i(this, "BT_SCALE", battery?.scale)
                R.string.i(this, "BT_HEALTH", battery?.health)
                R.string.i(this, "BT_PLUGGED", battery?.plugged)
                R.string.i(this, "BT_STATUS", battery?.status)
                R.string.i(this, "BT_TECH", battery?.tech)
                R.string.i(this, "BT_TEMP", battery?.temp)
                R.string.i(this, "BT_VOLT", battery?.volt)
                R.string.i(this, "BT_PRESENT", battery?.present?.let { if (it) 1 else 0 })
                val gsm = snapshot.gsmCellInfo
                R.string.i(this, "GSM_CID", gsm?.cid)
                R.string.i(this, "GSM_LAC", gsm?.lac)
                R.string.i(this, "GSM_MCC", gsm?.mcc)
                R.string.i(this, "GSM_MNC", gsm?.mnc)
                R.string.i(this, "GSM_ARFCN", gsm?.arfcn)
                R.string.i(this, "GSM_BSIC", gsm?.bsic)
                R.string.i(this, "CS_GSM_ASU", gsm?.asu)
                R.string.i(this, "CS_GSM_DBM", gsm?.dbm)
                R.string.i(this, "CS_GSM_LEVEL", gsm?.level)
                val lte = snapshot.lteCellInfo
                R.string.i(this, "LTE_CI", lte?.ci)
                R.string.i(this, "LTE_PCI", lte?.pci)
                R.string.i(this, "LTE_TAC", lte?.tac)
                R.string.i(this, "LTE_MCC", lte?.mcc)
                R.string.i(this, "LTE_MNC", lte?.mnc)
                R.string.i(this, "LTE_EARFCN", lte?.earfcn)
                R.string.i(this, "CS_LTE_ASU", lte?.asu)
                R.string.i(this, "CS_LTE_RSRQ", lte?.rsrq)
                R.string.i(this, "CS_LTE_RSSNR", lte?.rssnr)
                R.string.i(this, "CS_LTE_DBM", lte?.dbm)
                R.string.i(this, "CS_LTE_LEVEL", lte?.level)
                R.string.i(this, "CS_LTE_TIMING_ADVANCE", lte?.timingAdvance)
                R.string.i(this, "LTE_CI_CONNECTION_STATUS", lte?.ciConnectionStatus)
                val cdma = snapshot.cdmaCellInfo
                R.string.i(this, "CDMA_BSID", cdma?.bsid)
                R.string.i(this, "CDMA_SYS_ID", cdma?.sysId)
                R.string.i(this, "CDMA_NET_ID", cdma?.netId)
                R.string.i(this, "CDMA_LAT", cdma?.lat)
                R.string.i(this, "CDMA_LNG", cdma?.lng)
                R.string.i(this, "CS_CDMA_ASU", cdma?.asu)
                R.string.i(this, "CS_CDMA_DBM", cdma?.dbm)
                R.string.i(this, "CS_CDMA_ECIO", cdma?.ecio)
                R.string.i(this, "CS_CDMA_LEVEL", cdma?.level)
                R.string.i(this, "CS_EVDO_DBM", cdma?.evdoDbm)
                R.string.i(this, "CS_EVDO_ECIO", cdma?.evdoEcio)
                R.string.i(this, "CS_EVDO_LEVEL", cdma?.evdoLevel)
                R.string.i(this, "CS_EVDO_SNR", cdma?.evdoSnr)
                // No key written by the helper calls below matches a key written in this branch.
                // Their order relative to each other and to the inline groups can therefore change
                // without one value replacing another.
                putWcdmaCells(snapshot.wcdmaCellInfo, this)
                val simCarrier = snapshot.simCarrierInfo
                R.string.i(this, "SIM_CARRIER_ID", simCarrier?.carrierId)
                R.string.i(this, "SIM_CARRIER_NAME", simCarrier?.carrierName)
                R.string.i(this, "SIM_SPECIFIC_CARRIER_ID", simCarrier?.specificCarrierId)
                R.string.i(this, "SIM_SPECIFIC_CARRIER_NAME", simCarrier?.specificCarrierName)
                // These LTE_RSRQ/LTE_RSSNR keys come from lteSignalInfo. They are separate from
                // CS_LTE_RSRQ/CS_LTE_RSSNR above, which come from lteCellInfo. Both pairs are
                // kept, and neither overwrites the other.
                val lteSignal = snapshot.lteSignalInfo
                R.string.i(this, "LTE_RSRP", lteSignal?.rsrp)
                R.string.i(this, "LTE_RSRQ", lteSignal?.rsrq)
                R.string.i(this, "LTE_RSSNR", lteSignal?.rssnr)
                R.string.i(this, "LTE_CQI", lteSignal?.cqi)
                putScreenState(snapshot.screenInfo, this)
                putEsimInfo(snapshot.esimInfo, this)
                putSignalStrength(snapshot.signalInfo, this)
                putDisplayNetwork(snapshot.displayNetworkInfo, this)
                putPublicIp(snapshot.publicIpInfo, this)
                putDataTraffic(snapshot.dataTrafficInfo, this)
                putPhysicalChannel(snapshot.physicalChannelInfo, this)
                R.string.i(this, "ELAPSED_REAL_TIME", snapshot.elapsedRealTime)
                R.string.i(this, "AUDIO_MODE", snapshot.audioMode)
            }
        }
        // The UDPP map holds exactly two keys. Both are written with put, so they are present even
        // when testName or events is null.
        1 -> {
            val udppRecord = t as UdppRecord
            HashMap<String, Any?>().apply {
                put("UDPP_TEST_NAME", udppRecord.testName)
                put("UDPP_EVENTS", udppRecord.events)
            }
        }
        else -> listToString(t as List<*>)
    }

    /**
     * Like the other put* helpers, this mutates the passed map in place and returns nothing. A
     * null cell still passes every key, each with a null value.
     */
    fun putWcdmaCells(cell: WcdmaCellInfo?, map: HashMap<String, Any?>) {
        map.apply {
            R.string.i(this, "WCDMA_CID", cell?.cid)
            R.string.i(this, "WCDMA_LAC", cell?.lac)
            R.string.i(this, "WCDMA_MCC", cell?.mcc)
            R.string.i(this, "WCDMA_MNC", cell?.mnc)
            R.string.i(this, "WCDMA_PSC", cell?.psc)
            R.string.i(this, "WCDMA_UARFCN", cell?.uarfcn)
            R.string.i(this, "CS_WCDMA_ASU", cell?.asu)
            R.string.i(this, "CS_WCDMA_DBM", cell?.dbm)
            R.string.i(this, "CS_WCDMA_LEVEL", cell?.level)
        }
    }

    fun putScreenState(screenState: ScreenInfo?, map: HashMap<String, Any?>) {
        map.apply {
            // Same 1/0/null encoding as the inline booleans: a null screenState gives null for
            // both keys, not 0.
            R.string.i(this, "SCREEN_ON", screenState?.screenOn?.let { if (it) 1 else 0 })
            R.string.i(this, "SCREEN_LOCKED",
                screenState?.screenLocked?.let { if (it) 1 else 0 })
        }
    }

    fun putEsimInfo(esim: EsimInfo?, map: HashMap<String, Any?>) {
        map.apply {
            R.string.i(this, "IS_ESIM_ENABLED", esim?.isEsimEnabled?.let { if (it) 1 else 0 })
            R.string.i(this, "ESIM_OS_VERSION", esim?.osVersion)
            R.string.i(this, "ESIM_CARD_ID_FOR_DEFAULT_EUICC", esim?.cardIdForDefaultEuicc)
        }
    }

    /**
     * These CDMA_/EVDO_ keys come from SignalInfo. They are distinct from the CS_CDMA_/CS_EVDO_
     * keys filled from cdmaCellInfo, so both sets end up in the map.
     */
    fun putSignalStrength(sig: SignalInfo?, map: HashMap<String, Any?>) {
        map.apply {
            R.string.i(this, "GSM_SIGNAL_STRENGTH", sig?.gsmSignalStrength)
            R.string.i(this, "GSM_BIT_ERROR_RATE", sig?.gsmBitErrorRate)
            R.string.i(this, "CDMA_DBM", sig?.cdmaDbm)
            R.string.i(this, "CDMA_ECIO", sig?.cdmaEcio)
            R.string.i(this, "EVDO_DBM", sig?.evdoDbm)
            R.string.i(this, "EVDO_ECIO", sig?.evdoEcio)
            R.string.i(this, "EVDO_SNR", sig?.evdoSnr)
            R.string.i(this, "SIGNAL_STRENGTH_STRING", sig?.strengthString)
            R.string.i(this, "SIGNAL_STRENGTH_TIME", sig?.strengthTime)
        }
    }

    fun putDisplayNetwork(disp: DisplayNetworkInfo?, map: HashMap<String, Any?>
    ) {
        map.apply {
            R.string.i(this, "DISPLAY_NETWORK_TYPE_INT", disp?.networkType)
            R.string.i(this, "DISPLAY_OVERRIDE_NETWORK_TYPE_INT", disp?.overrideNetworkType)
            R.string.i(this, "DISPLAY_NETWORK_TYPE_UPDATE_TIME", disp?.updateTime)
        }
    }

    /**
     * `public` is a modifier keyword in Kotlin, not a hard keyword, so it is legal as a parameter
     * name here.
     */
    fun putPublicIp(public: PublicIpInfo?, map: HashMap<String, Any?>
    ) {
        map.apply {
            R.string.i(this, "LAST_PUBLIC_IP", public?.lastPublicIp)
            R.string.i(this, "LAST_PUBLIC_IP_TIMESTAMP", public?.timestamp)
            R.string.i(this, "LAST_PUBLIC_IPS", public?.ips)
        }
    }

    /**
     * Delta and total counters are copied exactly as given. Nothing here computes one from the
     * other or checks them against DT_DELTA_INTERVAL.
     */
    fun putDataTraffic(dataTraffic: DataTrafficInfo?, map: HashMap<String, Any?>) {
        map.apply {
            R.string.i(this, "DT_DELTA_TX_BYTES_WIFI", dataTraffic?.txBytesWifiDelta)
            R.string.i(this, "DT_DELTA_RX_BYTES_WIFI", dataTraffic?.rxBytesWifiDelta)
            R.string.i(this, "DT_DELTA_TX_BYTES_CELL", dataTraffic?.txBytesCellDelta)
            R.string.i(this, "DT_DELTA_RX_BYTES_CELL", dataTraffic?.rxBytesCellDelta)
            R.string.i(this, "DT_DELTA_INTERVAL", dataTraffic?.interval)
            R.string.i(this, "DT_DELTA_TX_DROPS_WIFI", dataTraffic?.txDropsWifiDelta)
            R.string.i(this, "DT_DELTA_TX_PACKETS_WIFI", dataTraffic?.txPacketsWifiDelta)
            R.string.i(this, "DT_DELTA_TX_DROPS_CELL", dataTraffic?.txDropsCellDelta)
            R.string.i(this, "DT_DELTA_TX_PACKETS_CELL", dataTraffic?.txPacketsCellDelta)
            R.string.i(this, "DT_DELTA_RX_DROPS_WIFI", dataTraffic?.rxDropsWifiDelta)
            R.string.i(this, "DT_DELTA_RX_PACKETS_WIFI", dataTraffic?.rxPacketsWifiDelta)
            R.string.i(this, "DT_DELTA_RX_DROPS_CELL", dataTraffic?.rxDropsCellDelta)
            R.string.i(this, "DT_DELTA_RX_PACKETS_CELL", dataTraffic?.rxPacketsCellDelta)
            R.string.i(this, "DT_TOT_TX_DROPS_WIFI", dataTraffic?.txDropsWifiTot)
            R.string.i(this, "DT_TOT_TX_PACKETS_WIFI", dataTraffic?.txPacketsWifiTot)
            R.string.i(this, "DT_TOT_TX_DROPS_CELL", dataTraffic?.txDropsCellTot)
            R.string.i(this, "DT_TOT_TX_PACKETS_CELL", dataTraffic?.txPacketsCellTot)
            R.string.i(this, "DT_TOT_RX_DROPS_WIFI", dataTraffic?.rxDropsWifiTot)
            R.string.i(this, "DT_TOT_RX_PACKETS_WIFI", dataTraffic?.rxPacketsWifiTot)
            R.string.i(this, "DT_TOT_RX_DROPS_CELL", dataTraffic?.rxDropsCellTot)
            R.string.i(this, "DT_TOT_RX_PACKETS_CELL", dataTraffic?.rxPacketsCellTot)
            R.string.i(this, "DT_TOT_RX_BYTES_CELL", dataTraffic?.rxBytesCellTot)
            R.string.i(this, "DT_TOT_RX_BYTES_WIFI", dataTraffic?.rxBytesWifiTot)
            R.string.i(this, "DT_TOT_TX_BYTES_CELL", dataTraffic?.txBytesCellTot)
            R.string.i(this, "DT_TOT_TX_BYTES_WIFI", dataTraffic?.txBytesWifiTot)
        }
    }

    fun putPhysicalChannel(ph: PhysicalChannelInfo?, map: HashMap<String, Any?>
    ) {
        map.apply {
            R.string.i(this, "PHYSICAL_CHANNEL_CONFIG_STRING", ph?.configString)
            R.string.i(this, "PHYSICAL_CHANNEL_CONFIG_TIMESTAMP", ph?.configTimestamp)
        }
    }

    /**
     * Converts each element with toString, which turns a null element into the text "null", and
     * renders the list in ArrayList's bracketed form. For example, listOf(1, null, "a") gives "[1,
     * null, a]", and an empty list gives "[]". An element whose text contains ", " cannot be told
     * apart from two elements, so the result cannot be split back into the original list.
     */
    fun listToString(input: List<*>): String
    = ArrayList<String>().apply { input.forEach { add(it.toString()) } }.toString()
}
