/*
 * Flattens one of two report types into a string-keyed hash map, chosen by the constructor's kind:
 * 0 treats the input as an AppConfigReport, and any other value treats it as a UdpTestReport. Core
 * fields are written straight into the map, while optional ones go through JsonFields.putIfNotNull
 * instead. Boolean flags are encoded as 1 or 0. Nothing checks that kind matches the input, so a
 * mismatch fails at the cast with ClassCastException.
 */
package app.telephony.report

import app.json.JsonFields
import reports.AppConfigReport
import reports.UdpTestReport
import mapping.Mapper
import kotlin.math.roundToLong

/** Maps app config and UDP test report fields to key/value maps. */
class ConfigAndUdpReportMapper(@JvmField val kind: Int) : Mapper {

    /**
     * kind is read on every call, so one instance always yields the same branch and the same key
     * layout.
     */
    override fun map(input: Any): Any {
        when (kind) {
            0 -> {
                val r = input as AppConfigReport
                val map = hashMapOf<String, Any?>()

                map["COHORT_ID"] = r.cohortId
                map["APP_VRS_CODE"] = r.appVersionCode
                map["DC_VRS_CODE"] = r.dcVersionCode
                map["DB_VRS_CODE"] = r.dbVersionCode
                map["ANDROID_VRS"] = r.androidVersion
                map["ANDROID_SDK"] = r.androidSdk
                map["CLIENT_VRS_CODE"] = r.clientVersionCode
                map["REPORT_CONFIG_REVISION"] = r.reportConfigRevision
                map["REPORT_CONFIG_ID"] = r.reportConfigId
                map["CONFIG_HASH"] = r.configHash
                map["TIME"] = r.time
                // Roaming is always sent, as 1 for true and 0 for false.
                map["NETWORK_ROAMING"] = if (r.networkRoaming) 1 else 0

                // permissions
                JsonFields.putIfNotNull(map, "PM_READ_PHONE_STATE", r.pmReadPhoneState)
                JsonFields.putIfNotNull(map, "PM_ACCESS_FINE_LOCATION", r.pmAccessFineLocation)
                JsonFields.putIfNotNull(map, "PM_ACCESS_COARSE_LOCATION", r.pmAccessCoarseLocation)
                JsonFields.putIfNotNull(map, "PM_ACCESS_BACKGROUND_LOCATION", r.pmAccessBackgroundLocation)

                JsonFields.putIfNotNull(map, "EXOPLAYER_VERSION", r.exoplayerVersion)
                // A null flag stays null before reaching putIfNotNull, while a set flag becomes 1
                // for true or 0 for false.
                JsonFields.putIfNotNull(map, "EXOPLAYER_DASH_AVAILABLE", r.exoplayerDashAvailable?.let { if (r.exoplayerDashAvailable!!) 1 else 0 })
                JsonFields.putIfNotNull(map, "EXOPLAYER_HLS_AVAILABLE", r.exoplayerHlsAvailable?.let { if (r.exoplayerHlsAvailable!!) 1 else 0 })

                JsonFields.putIfNotNull(map, "KOTLIN_VERSION", r.kotlinVersion)

                JsonFields.putIfNotNull(map, "ANDROID_MIN_SDK", r.androidMinSdk)

                // App Standby Bucket
                JsonFields.putIfNotNull(map, "APP_STANDBY_BUCKET", r.appStandbyBucket)
                return map
            }
            else -> {
                // Every kind other than 0, including negative values, lands in this branch.
                val r = input as UdpTestReport
                val map = hashMapOf<String, Any?>()

                JsonFields.putIfNotNull(map, "UDP_EVENTS", r.events)
                // send UDP_ECHO_FACTOR as integer
                map["UDP_ECHO_FACTOR"] = r.echoFactor.roundToLong()
                JsonFields.putIfNotNull(map, "UDP_HOST", r.host)
                JsonFields.putIfNotNull(map, "UDP_IP", r.ip)
                // Written unconditionally, so a false flag is still sent, as 0.
                map["UDP_NETWORK_CHANGED"] = if (r.networkChanged) 1 else 0
                map["UDP_PACKETS_SENT"] = r.packetsSent
                map["UDP_PAYLOAD_SIZE"] = r.payloadSize
                JsonFields.putIfNotNull(map, "UDP_RECEIVED_TIMES", r.receivedTimes)
                JsonFields.putIfNotNull(map, "UDP_SENT_TIMES", r.sentTimes)
                map["UDP_TARGET_SEND_KBPS"] = r.targetSendKbps
                map["UDP_TEST_NAME"] = r.testName
                return map
            }
        }
    }
}
