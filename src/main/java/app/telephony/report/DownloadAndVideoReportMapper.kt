/*
 * Turns either a download speed report or video test metrics into a string-keyed hash map, chosen
 * by kind: 0 expects SpeedDownloadReport, and anything else expects VideoTestReport.Metrics. The
 * download branch writes its core figures directly and routes time, file sizes, times and events
 * through JsonFields.putIfNotNull. The video branch writes every metric directly, converting its
 * two boolean flags to 1 or 0.
 */
package app.telephony.report

import app.json.JsonFields
import reports.SpeedDownloadReport
import reports.VideoTestReport
import mapping.Mapper

/** Maps report download and video fields. */
class DownloadAndVideoReportMapper(@JvmField val kind: Int) : Mapper {

    /**
     * Silences the static-analysis complexity warning for this long method; it has no effect at
     * runtime.
     */
    @Suppress("CyclomaticComplexMethod")
    override fun map(input: Any): Any {
        when (kind) {
            0 -> {
                val r = input as SpeedDownloadReport
                val map = hashMapOf<String, Any?>()

                map["SP_DL_TTS"] = r.tts
                map["SP_DL_SPEED"] = r.speed
                map["SP_DL_SPEED_TRIMMED"] = r.speedTrimmed
                map["SP_DL_SIZE"] = r.size
                JsonFields.putIfNotNull(map, "SP_DL_TIME", r.time)
                JsonFields.putIfNotNull(map, "SP_DL_FILESIZES", r.fileSizes)
                JsonFields.putIfNotNull(map, "SP_DL_TIMES", r.times)
                // This key lacks the DL segment its neighbours carry, so consumers must look it up
                // as SP_CDN.
                map["SP_CDN"] = r.cdn
                map["SP_DL_IP"] = r.ip
                map["SP_DL_HOST"] = r.host
                map["SP_DL_THREADS"] = r.threads
                map["SP_DL_UNRELIABLE"] = r.unreliable
                JsonFields.putIfNotNull(map, "SP_DL_EVENTS", r.events)
                return map
            }
            else -> {
                // The cast targets the nested Metrics type, so passing the outer VideoTestReport
                // here throws ClassCastException.
                val m = input as VideoTestReport.Metrics
                val map = hashMapOf<String, Any?>()

                map["VT_INITIALISATION_TIME"] = m.initialisationTime
                map["VT_TIME_TO_FIRST_FRAME"] = m.timeToFirstFrame
                map["VT_BUFFERING_TIME"] = m.bufferingTime
                map["VT_BUFFERING_COUNTER"] = m.bufferingCounter
                map["VT_SEEKING_TIME"] = m.seekingTime
                map["VT_SEEKING_COUNTER"] = m.seekingCounter
                // Every VT_ key is written directly, so a null metric is kept as a null entry and
                // the key set is the same on every call.
                map["VT_EVENTS"] = m.events
                map["VT_TRAFFIC"] = m.traffic
                map["VT_PLATFORM_TESTED"] = m.platformTested
                map["VT_INTERFACE_USED"] = m.interfaceUsed
                map["VT_RESOURCE_USED"] = m.resourceUsed
                map["VT_RESOURCE_DURATION"] = m.resourceDuration
                map["VT_NETWORK_CHANGED"] = if (m.networkChanged) 1 else 0
                map["VT_REQUESTED_QUALITY"] = m.requestedQuality
                // Quality and network changes are encoded as 1 for true and 0 for false.
                map["VT_QUALITY_CHANGED"] = if (m.qualityChanged) 1 else 0
                map["VT_HOST"] = m.host
                map["VT_IP"] = m.ip
                map["VT_TEST_DURATION"] = m.testDuration
                map["VT_BITRATE"] = m.bitrate
                map["VT_MIME"] = m.mime
                map["VT_VIDEO_HEIGHT"] = m.videoHeight
                map["VT_VIDEO_WIDTH"] = m.videoWidth
                map["VT_CODEC"] = m.codec
                map["VT_PROFILE"] = m.profile
                map["VT_LEVEL"] = m.level
                map["VT_INITIAL_BUFFER_TIME"] = m.initialBufferTime
                map["VT_STALLING_RATIO"] = m.stallingRatio
                map["VT_VIDEO_PLAY_DURATION"] = m.videoPlayDuration
                map["VT_VIDEO_RESOLUTION"] = m.videoResolution
                map["VT_VIDEO_CODE"] = m.videoCode
                map["VT_VIDEO_CODE_PROFILE"] = m.videoCodeProfile
                map["VT_BUFFERING_UPDATES"] = m.bufferingUpdates
                map["VT_TIMEOUT_REASON"] = m.timeoutReason
                map["VT_REQUESTED_VIDEO_LENGTH"] = m.requestedVideoLength
                return map
            }
        }
    }
}
