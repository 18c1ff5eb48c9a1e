/*
 * Converts between org.json objects and the app's config models, and turns SpeedTestSettings into
 * a SpeedTestConfig. Parsers for optional configs start from a caller-supplied fallback and
 * override only the keys present. Any JSON failure is sent to the crash reporter, and a default or
 * fallback value is returned instead of throwing. The constructor's mode decides whether the array
 * methods handle server entries or video items. Speed-test mapping creates a fresh config and
 * fills it through three copy helpers, then sets the timeouts and the test mode.
 */
package video.config.mapper

import app.json.JsonFields
import speedtest.Endpoint
import speedtest.SpeedTestConfig
import speedtest.SpeedTestMode
import crash.CrashReporter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import model.AdaptiveConfig
import model.InnerTubeConfig
import model.SpeedTestSettings
import model.ServerEntry
import model.TriggerConfig
import model.VideoItem
import util.JsonErrors
import reader.SpeedTestSettingsReader

/**
 * The mode is fixed at construction, so a single instance maps only one element type in
 * fromJsonArray and toJsonArray.
 */
class ConfigMapper(val crashReporter: CrashReporter, val mode: Int) {

    // --- VideoItem mapping ---

    fun parseVideoItem(json: JSONObject): VideoItem {
        // getString throws JSONException when a key is missing, so quality, resource and routine
        // are required, while probability defaults to 0. Nothing here catches the throw;
        // fromJsonArray handles it for arrays.
        return VideoItem(
            probability = json.optInt("probability", 0),
            quality = json.getString("quality"),
            resource = json.getString("resource"),
            routine = json.getString("routine"),
        )
    }

    /**
     * Writes the same four keys that parseVideoItem reads, so its output can be parsed back into
     * an equal item.
     */
    fun videoItemToJson(item: VideoItem): JSONObject {
        return JSONObject().apply {
            put("probability", item.probability)
            put("quality", item.quality)
            put("resource", item.resource)
            put("routine", item.routine)
        }
    }

    // --- ServerEntry mapping ---

    fun parseServer(json: JSONObject): ServerEntry {
        // endpoint and name are required and throw JSONException when absent; a missing id becomes
        // 0.
        return ServerEntry(
            endpoint = json.getString("endpoint"),
            name = json.getString("name"),
            id = json.optInt("id", 0),
        )
    }

    /**
     * Uses the same key names as parseServer, which keeps the round trip symmetric.
     */
    fun serverToJson(server: ServerEntry): JSONObject {
        return JSONObject().apply {
            put("endpoint", server.endpoint)
            put("name", server.name)
            put("id", server.id)
        }
    }

    // --- AdaptiveConfig mapping ---

    fun parseAdaptiveConfig(json: JSONObject?, fallbackConfig: AdaptiveConfig): AdaptiveConfig {
        // A null object returns the fallback as is, and nothing is reported.
        if (json == null) return fallbackConfig
        // Each field is resolved on its own: when JsonFields yields null for a key, that field
        // keeps the fallback's value. For example, an object holding only live_min_offset_ms
        // changes only liveMinOffsetMs.
        return try {
            AdaptiveConfig(
                minDurationForQualityIncreaseMs = JsonFields.intOrNull(json, "min_duration_for_quality_increase_ms")
                    ?: fallbackConfig.minDurationForQualityIncreaseMs,
                maxDurationForQualityDecreaseMs = JsonFields.intOrNull(json, "max_duration_for_quality_decrease_ms")
                    ?: fallbackConfig.maxDurationForQualityDecreaseMs,
                minDurationToRetainAfterDiscardMs = JsonFields.intOrNull(json, "min_duration_to_retain_after_discard_ms")
                    ?: fallbackConfig.minDurationToRetainAfterDiscardMs,
                bandwidthFraction = JsonFields.floatOrNull(json, "bandwidth_fraction")
                    ?: fallbackConfig.bandwidthFraction,
                initialBitrateEstimate = JsonFields.longOrNull(json, "initial_bitrate_estimate")
                    ?: fallbackConfig.initialBitrateEstimate,
                slidingWindowMaxWeight = JsonFields.intOrNull(json, "sliding_window_max_weight")
                    ?: fallbackConfig.slidingWindowMaxWeight,
                bandwidthOverride = JsonFields.intOrNull(json, "bandwidth_override")
                    ?: fallbackConfig.bandwidthOverride,
                initialBitrateEstimateWifi = JsonFields.longOrNull(json, "initial_bitrate_estimate_wifi")
                    ?: fallbackConfig.initialBitrateEstimateWifi,
                initialBitrateEstimate2g = JsonFields.longOrNull(json, "initial_bitrate_estimate_2g")
                    ?: fallbackConfig.initialBitrateEstimate2g,
                initialBitrateEstimate3g = JsonFields.longOrNull(json, "initial_bitrate_estimate_3g")
                    ?: fallbackConfig.initialBitrateEstimate3g,
                initialBitrateEstimateLte = JsonFields.longOrNull(json, "initial_bitrate_estimate_lte")
                    ?: fallbackConfig.initialBitrateEstimateLte,
                initialBitrateEstimate5g = JsonFields.longOrNull(json, "initial_bitrate_estimate_5g")
                    ?: fallbackConfig.initialBitrateEstimate5g,
                initialBitrateEstimate5gSa = JsonFields.longOrNull(json, "initial_bitrate_estimate_5g_sa")
                    ?: fallbackConfig.initialBitrateEstimate5gSa,
                initialBitrateEstimate5gNsa = JsonFields.longOrNull(json, "initial_bitrate_estimate_5g_nsa")
                    ?: fallbackConfig.initialBitrateEstimate5gNsa,
                initialBitrateEstimate5gMmwave = JsonFields.longOrNull(json, "initial_bitrate_estimate_5g_mmwave")
                    ?: fallbackConfig.initialBitrateEstimate5gMmwave,
                liveTargetOffsetMs = JsonFields.longOrNull(json, "live_target_offset_ms")
                    ?: fallbackConfig.liveTargetOffsetMs,
                liveMinOffsetMs = JsonFields.longOrNull(json, "live_min_offset_ms")
                    ?: fallbackConfig.liveMinOffsetMs,
                liveMaxOffsetMs = JsonFields.longOrNull(json, "live_max_offset_ms")
                    ?: fallbackConfig.liveMaxOffsetMs,
            )
        } catch (e: JSONException) {
            // Any JSONException discards the whole parsed object, not just the bad field. The
            // message embeds the input JSON for diagnosis.
            val msg = "Can't mapTo() to AdaptiveConfig for input: $json"
            crashReporter.reportError(msg, e)
            fallbackConfig
        }
    }

    /**
     * The key names match those in parseAdaptiveConfig, so this output can serve as its input
     * later.
     */
    fun adaptiveConfigToJson(input: AdaptiveConfig): JSONObject {
        return try {
            JSONObject().apply {
                put("min_duration_for_quality_increase_ms", input.minDurationForQualityIncreaseMs)
                put("max_duration_for_quality_decrease_ms", input.maxDurationForQualityDecreaseMs)
                put("min_duration_to_retain_after_discard_ms", input.minDurationToRetainAfterDiscardMs)
                put("bandwidth_fraction", input.bandwidthFraction)
                put("initial_bitrate_estimate", input.initialBitrateEstimate)
                put("sliding_window_max_weight", input.slidingWindowMaxWeight)
                put("bandwidth_override", input.bandwidthOverride)
                put("initial_bitrate_estimate_wifi", input.initialBitrateEstimateWifi)
                put("initial_bitrate_estimate_2g", input.initialBitrateEstimate2g)
                put("initial_bitrate_estimate_3g", input.initialBitrateEstimate3g)
                put("initial_bitrate_estimate_lte", input.initialBitrateEstimateLte)
                put("initial_bitrate_estimate_5g", input.initialBitrateEstimate5g)
                put("initial_bitrate_estimate_5g_sa", input.initialBitrateEstimate5gSa)
                put("initial_bitrate_estimate_5g_nsa", input.initialBitrateEstimate5gNsa)
                put("initial_bitrate_estimate_5g_mmwave", input.initialBitrateEstimate5gMmwave)
                put("live_target_offset_ms", input.liveTargetOffsetMs)
                put("live_min_offset_ms", input.liveMinOffsetMs)
                put("live_max_offset_ms", input.liveMaxOffsetMs)
            }
        } catch (e: JSONException) {
            // On failure the caller gets whatever JsonErrors.fallbackObject returns rather than a
            // partly filled object.
            JsonErrors.fallbackObject(crashReporter, e)
        }
    }

    // --- InnerTubeConfig mapping ---

    fun parseInnerTubeConfig(json: JSONObject?, fallbackConfig: InnerTubeConfig): InnerTubeConfig {
        // A null object returns the fallback unchanged and is not reported.
        if (json == null) return fallbackConfig
        return try {
            // Each string field falls back on its own, so an object holding only client_version
            // keeps the fallback's url, key and clientName.
            InnerTubeConfig(
                url = JsonFields.stringOrNull(json, "url") ?: fallbackConfig.url,
                key = JsonFields.stringOrNull(json, "key") ?: fallbackConfig.key,
                clientName = JsonFields.stringOrNull(json, "client_name") ?: fallbackConfig.clientName,
                clientVersion = JsonFields.stringOrNull(json, "client_version") ?: fallbackConfig.clientVersion,
            )
        } catch (e: JSONException) {
            // Every field reverts to the fallback when any read throws JSONException.
            val msg = "Can't mapTo() to InnerTubeConfig for input: $json"
            crashReporter.reportError(msg, e)
            fallbackConfig
        }
    }

    /**
     * Writes the same keys that parseInnerTubeConfig reads.
     */
    fun innerTubeConfigToJson(input: InnerTubeConfig): JSONObject {
        return try {
            JSONObject().apply {
                put("url", input.url)
                put("key", input.key)
                put("client_name", input.clientName)
                put("client_version", input.clientVersion)
            }
        } catch (e: JSONException) {
            JsonErrors.fallbackObject(crashReporter, e)
        }
    }

    // --- TriggerConfig mapping ---

    fun parseTriggerConfig(input: JSONObject): TriggerConfig {
        return try {
            // getLong throws when delay_in_ms is missing, so the catch replaces the whole result
            // with TriggerConfig() defaults, and any triggers present are lost too.
            val delayMs = input.getLong("delay_in_ms")
            // optJSONArray returns null when triggers is absent or not an array, and that case
            // yields an empty list.
            val array = input.optJSONArray("triggers")
            TriggerConfig(delayInMs = delayMs, triggers = if (array != null) JsonFields.toStringList(array) else emptyList())
        } catch (e: Exception) {
            // This catches any Exception, not only JSONException, so failures inside
            // JsonFields.toStringList are reported the same way.
            crashReporter.reportException(e)
            TriggerConfig()
        }
    }

    /**
     * The key names mirror parseTriggerConfig.
     */
    fun triggerConfigToJson(input: TriggerConfig): JSONObject {
        return try {
            JSONObject().apply {
                put("delay_in_ms", input.delayInMs)
                put("triggers", JsonFields.toJsonArray(input.triggers))
            }
        } catch (e: Exception) {
            crashReporter.reportException(e)
            // On failure an empty object is returned, not a partial one.
            JSONObject()
        }
    }

    // --- JSONArray <-> List mapping ---

    // Mode 10 maps server entries; any other mode maps video items.
    fun fromJsonArray(input: JSONArray): List<Any> {
        // List(n) parses every element eagerly, and one bad element makes the whole result empty.
        // For example, with three objects where the second lacks "name" in mode 10, the caller
        // gets an empty list.
        return when (mode) {
            10 -> try {
                List(input.length()) { parseServer(input.getJSONObject(it)) }
            } catch (e: JSONException) {
                crashReporter.reportException(e)
                emptyList()
            }
            else -> try {
                List(input.length()) { parseVideoItem(input.getJSONObject(it)) }
            } catch (e: JSONException) {
                crashReporter.reportException(e)
                emptyList()
            }
        }
    }

    // Mode 10 maps server entries; any other mode maps video items.
    fun toJsonArray(input: List<*>): JSONArray {
        // Each item must be a ServerEntry in mode 10 and a VideoItem otherwise. A mismatched item
        // throws ClassCastException from the cast, and the JSONException handlers below do not
        // catch it.
        return when (mode) {
            10 -> try {
                JSONArray().apply { for (item in input) put(serverToJson(item as ServerEntry)) }
            } catch (e: JSONException) {
                crashReporter.reportException(e)
                JSONArray()
            }
            else -> try {
                JSONArray().apply { for (item in input) put(videoItemToJson(item as VideoItem)) }
            } catch (e: JSONException) {
                crashReporter.reportException(e)
                JSONArray()
            }
        }
    }

    // --- SpeedTestSettings -> SpeedTestConfig ---

    fun mapToSpeedTestConfig(input: SpeedTestSettings): SpeedTestConfig {
        // Every step shares one try, so any exception, including one thrown from the copy helpers,
        // returns a default SpeedTestConfig with no fields copied.
        return try {
            // The helpers write into this instance, so it must exist before they are called.
            val config = SpeedTestConfig()
            copyCoreFields(input, config)
            copyIntervalFields(input, config)
            copyBandwidthFields(input, config)
            // testDataSize is filled from pingPayloadBytes, not from a payload-size field on the
            // bandwidth side.
            config.testDataSize = input.pingPayloadBytes
            config.pingTimeoutMs = input.pingTimeoutMs
            config.downloadTimeoutMs = input.downloadTimeoutMs
            config.uploadTimeoutMs = input.uploadTimeoutMs
            // Uppercasing with Locale.US keeps the result independent of the device locale; under
            // a Turkish locale, "i" would otherwise become a dotted capital. An unknown name makes
            // valueOf throw IllegalArgumentException, which the catch turns into a default config.
            config.testMode = SpeedTestMode.valueOf(
                input.additionalFields.testMode.uppercase(java.util.Locale.US),
            )
            config
        } catch (e: Exception) {
            crashReporter.reportError("SpeedTestConfigMapper: Cannot mapTo speedTestConfig object", e)
            SpeedTestConfig()
        }
    }

    /**
     * This helper does not catch anything, so its exceptions propagate to mapToSpeedTestConfig.
     */
    fun copyCoreFields(source: SpeedTestSettings, config: SpeedTestConfig) {
        config.numOfPacketsInTest = source.numOfPackets
        // A null pingUrls list leaves pingEndpoints null, because mapEndpoints passes null
        // through.
        config.pingEndpoints = mapEndpoints(source.additionalFields.pingUrls)
        config.bandwidthMeterWindow = source.bandwidthMeterWindow
        config.numOfPingTests = source.numOfPingTests
        config.scoreBoostFactor = source.scoreBoostFactor
        config.numOfActivePingTests = source.numOfActivePingTests
        config.mobileScoreFactor = source.mobileScoreFactor
    }

    /**
     * Like the other copy helpers, this one mutates the passed config and lets exceptions
     * propagate.
     */
    fun copyBandwidthFields(source: SpeedTestSettings, config: SpeedTestConfig) {
        config.downloadFileUrls = mapEndpoints(source.additionalFields.downloadUrls)
        config.numOfSecsToGetBandwidth = source.bandwidthTestSeconds
        config.maxTotalPings = source.maxTotalPings
        config.uploadPacketSize = source.uploadSize
        config.downloadTestSize = source.bandwidthTestPayloadBytes

        // The remaining values come from additionalFields through SpeedTestSettingsReader, and the
        // index passed to readInt picks the value each config field receives.
        val fields = source.additionalFields
        config.bandwidthActiveConnections = SpeedTestSettingsReader.readInt(0, fields)
        config.bandwidthMeterCount = SpeedTestSettingsReader.readInt(1, fields)
        config.topStreamCount = SpeedTestSettingsReader.readInt(2, fields)
        config.midStreamCount = SpeedTestSettingsReader.readInt(3, fields)
        config.sequentialHostSwitch = SpeedTestSettingsReader.readInt(8, fields)
        config.uploadConnections = SpeedTestSettingsReader.readInt(13, fields)
    }

    /**
     * A null latencyUrls list leaves latencyEndpoints null.
     */
    fun copyIntervalFields(source: SpeedTestSettings, config: SpeedTestConfig) {
        config.intervalPingTimeSecs = source.intervalPingSecs
        config.latencyEndpoints = mapEndpoints(source.additionalFields.latencyUrls)
        config.intervalLatencyTests = source.intervalLatencyTests
        config.latencyTimeoutSecs = source.latencyTimeoutSecs
        config.intervalBandwidthTimeSecs = source.intervalBandwidthSecs
        config.latencyTestSize = source.latencyTestSize
        config.baseLatencyPingCount = source.baseLatencyPingCount
    }

    /**
     * Null input returns null and an empty list returns an empty list. Otherwise each entry
     * becomes Endpoint(name, endpoint) in the same order, and the entry's id is dropped.
     */
    fun mapEndpoints(entries: List<ServerEntry>?): List<Endpoint>? {
        return entries?.map { Endpoint(it.name, it.endpoint) }
    }
}
