/*
 * Builds the payload for either device information or an upload speed report, chosen by kind: 0
 * expects DeviceInfo and returns an org.json JSONObject, and any other value expects
 * SpeedUploadReport and returns a hash map. The device object is filled by a chain of apply blocks
 * that all act on the same JSONObject, so each block adds to what the earlier ones put. Permission
 * flags use the local extension that encodes true as 0 and false as -1, unlike the 1/0 encoding of
 * the feature switches.
 */
package app.telephony.report

import app.json.JsonFields
import reports.SpeedUploadReport
import mapping.Mapper
import org.json.JSONObject
import device.DeviceInfo

/** Maps fields for upload and device info. */
class DeviceAndUploadReportMapper(@JvmField val kind: Int) : Mapper {

    /** true maps to 0, false to -1, null stays null. */
    fun Boolean?.toIntOrNull(): Int? =
        this?.let { cond -> if (cond) 0 else -1 }

    override fun map(input: Any): Any {
        when (kind) {
            0 -> {
                val i = input as DeviceInfo

                // JSONObject.put with a null value removes the key instead of storing null, so any
                // of these fields that is null ends up absent from the result.
                val json = JSONObject().apply {
                    put("MODEL", i.model)
                    put("MANUFACTURER", i.manufacturer)
                    put("TOS_APP_VERSION_CODE", i.appVersionCode)
                    put("PHONE_TYPE", i.phoneType)
                    put("TOS_TIME", i.time)
                    put("CLIENT_CODE", i.clientCode)
                    put("DEVICE_ID_TIME", i.deviceIdTime)
                    put("PACKAGE_NAME", i.packageName)
                    put("ANDROID_TARGET_SDK", i.targetSdk)
                }.apply {

                    JsonFields.putIfNotNull(this, "MANUFACTURER_CODE", i.manufacturerCode)
                    JsonFields.putIfNotNull(this, "TOS_NETWORK_ID", i.networkId)
                    JsonFields.putIfNotNull(this, "TOS_NETWORK_ID_SIM", i.networkIdSim)
                    JsonFields.putIfNotNull(this, "TYPE_ALLOCATION_CODE", i.typeAllocationCode)

                    // toIntOrNull turns true into 0 and false into -1, for example a granted
                    // permission is sent as 0; a null flag stays null.
                    JsonFields.putIfNotNull(this, "PM_READ_PHONE_STATE", i.readPhoneState.toIntOrNull())
                    JsonFields.putIfNotNull(this, "PM_ACCESS_FINE_LOCATION", i.accessFineLocation.toIntOrNull())
                    JsonFields.putIfNotNull(this, "PM_ACCESS_COARSE_LOCATION", i.accessCoarseLocation.toIntOrNull())
                    JsonFields.putIfNotNull(this, "PM_ACCESS_BACKGROUND_LOCATION", i.accessBackgroundLocation.toIntOrNull())
                }.apply {
                    /** Send false flags together with true flags */
                    put("IS_CORE_ENABLED", if (i.coreEnabled) 1 else 0)
                    // A false switch is sent as 0 rather than being left out.
                    put("IS_SPEED_CELL_ENABLED", if (i.speedCellEnabled) 1 else 0)
                    put("IS_SPEED_WIFI_ENABLED", if (i.speedWifiEnabled) 1 else 0)
                }.apply {

                    put("TOS_GOOGLE_PLAY_SERVICES_VERSION", i.googlePlayServicesVersion)

                    JsonFields.putIfNotNull(this, "TOS_SB_NETWORK_ID", i.sbNetworkId)
                    JsonFields.putIfNotNull(this, "TOS_NETWORK_NAME", i.networkName)
                    JsonFields.putIfNotNull(this, "TOS_NETWORK_NAME_SIM", i.networkNameSim)
                    JsonFields.putIfNotNull(this, "TOS_LATITUDE", i.latitude)
                    JsonFields.putIfNotNull(this, "TOS_LONGITUDE", i.longitude)
                    // A missing phone count is replaced by -1 before the call, so this key is
                    // always present: null becomes -1.
                    JsonFields.putIfNotNull(this, "PHONE_COUNT", i.phoneCount ?: -1)
                    put("SDK_GENERATION", i.sdkGeneration)
                    JsonFields.putIfNotNull(this, "SOC_MANUFACTURER", i.socManufacturer)
                    JsonFields.putIfNotNull(this, "SOC_MODEL", i.socModel)
                    JsonFields.putIfNotNull(this, "SKU", i.sku)
                    JsonFields.putIfNotNull(this, "ODM_SKU", i.odmSku)
                    JsonFields.putIfNotNull(this, "TAGS", i.tags)
                }
                // This branch returns a JSONObject, while the upload branch returns a HashMap, so
                // callers must handle both result types.
                return json
            }
            else -> {
                val r = input as SpeedUploadReport
                val map = hashMapOf<String, Any?>()

                // hashMapOf accepts null values, so keys set directly here stay in the map even
                // when their value is null.
                map["SP_UL_TTS"] = r.tts
                map["SP_UL_SPEED"] = r.speed
                map["SP_UL_SPEED_TRIMMED"] = r.speedTrimmed
                map["SP_UL_SIZE"] = r.size
                JsonFields.putIfNotNull(map, "SP_UL_TIME", r.time)
                JsonFields.putIfNotNull(map, "SP_UL_FILESIZES", r.fileSizes)
                JsonFields.putIfNotNull(map, "SP_UL_TIMES", r.times)
                map["SP_UL_IP"] = r.ip
                map["SP_UL_HOST"] = r.host
                map["SP_UL_THREADS"] = r.threads
                map["SP_UL_CDN"] = r.cdn
                map["SP_UL_UNRELIABLE"] = r.unreliable
                JsonFields.putIfNotNull(map, "SP_UL_EVENTS", r.events)
                // always send the measurement type
                map["SP_UL_MONITOR_TYPE"] = r.monitorType
                // Both buffered speed figures are written unconditionally, like the other core
                // upload fields.
                map["SP_UL_SPEED_BUFF"] = r.speedBuff
                map["SP_UL_SPEED_TRIMMED_BUFF"] = r.speedTrimmedBuff
                return map
            }
        }
    }
}
