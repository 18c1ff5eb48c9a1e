package video.config.mapper

import crash.CrashReporter
import model.AdaptiveConfig
import model.InnerTubeConfig
import model.SpeedTestSettings
import model.ServerEntry
import model.TriggerConfig
import model.VideoItem
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import speedtest.Endpoint
import speedtest.SpeedTestMode

@RunWith(RobolectricTestRunner::class)
class ConfigMapperTest {

    private val reported = mutableListOf<Throwable>()
    private val reporter = object : CrashReporter {
        override fun reportError(message: String, e: Throwable) { reported.add(e) }
        override fun reportException(e: Throwable) { reported.add(e) }
    }

    @Test
    fun mapsServerAndVideoListsAndEmptiesABadOne() {
        val servers = ConfigMapper(reporter, 10).fromJsonArray(JSONArray("[{\"endpoint\":\"e\",\"name\":\"n\"}]"))
        assertEquals(listOf(ServerEntry("e", "n", 0)), servers)
        val videos = ConfigMapper(reporter, 0)
        val items = listOf(VideoItem(5, "hd", "res", "r"))
        assertEquals(items, videos.fromJsonArray(videos.toJsonArray(items)))

        assertEquals(emptyList<Any>(), videos.fromJsonArray(JSONArray("[{\"quality\":\"hd\"}]")))
        assertEquals(1, reported.size)
    }

    @Test
    fun configsFallBackFieldByFieldOrWhole() {
        val mapper = ConfigMapper(reporter, 0)
        val fallback = AdaptiveConfig(1, 2, 3, 0.7f, 4L, 5, 6, 7L, 8L, 9L, 10L, 11L, 12L, 13L, 14L, 15L, 16L, 17L)
        val adaptive = mapper.parseAdaptiveConfig(JSONObject("{\"bandwidth_fraction\":0.5}"), fallback)
        assertEquals(fallback.copy(bandwidthFraction = 0.5f), adaptive)
        assertEquals(adaptive, mapper.parseAdaptiveConfig(mapper.adaptiveConfigToJson(adaptive), fallback))
        assertEquals(fallback, mapper.parseAdaptiveConfig(JSONObject("{\"bandwidth_override\":\"x\"}"), fallback))

        val tube = InnerTubeConfig("u", "k", "web", "1")
        assertEquals(tube.copy(key = "k2"), mapper.parseInnerTubeConfig(JSONObject("{\"key\":\"k2\"}"), tube))
        assertEquals(tube, mapper.parseInnerTubeConfig(mapper.innerTubeConfigToJson(tube), tube.copy(url = "v")))

        val trigger = TriggerConfig(500L, listOf("boot", "wifi"))
        assertEquals(trigger, mapper.parseTriggerConfig(mapper.triggerConfigToJson(trigger)))
        assertEquals(TriggerConfig(), mapper.parseTriggerConfig(JSONObject("{\"triggers\":[]}")))
        assertEquals(2, reported.size)
    }

    @Test
    fun mapsSpeedTestSettingsToSpeedTestConfig() {
        val fields = SpeedTestSettings.AdditionalFields("fast", listOf(ServerEntry("e", "n", 1)), null, null, List(14) { it * 10 })
        val settings = SpeedTestSettings(100, 1000L, 2000L, 3000L, 4, 5, 6, 1.5f, 7, 0.5f, 8, 9, 10L, 11L, 12, 13, 14, 15, 16, 17, fields)
        val mapper = ConfigMapper(reporter, 0)
        val config = mapper.mapToSpeedTestConfig(settings)
        assertEquals(SpeedTestMode.FAST, config.testMode)
        assertEquals(listOf(Endpoint("n", "e")), config.pingEndpoints)
        assertEquals(listOf<Any>(100, 2000L, 8, 11L, 0, 80, 130, 17), listOf(config.testDataSize, config.downloadTimeoutMs,
            config.numOfSecsToGetBandwidth, config.downloadTestSize, config.bandwidthActiveConnections,
            config.sequentialHostSwitch, config.uploadConnections, config.baseLatencyPingCount))

        val bad = mapper.mapToSpeedTestConfig(settings.copy(additionalFields = fields.copy(testMode = "warp")))
        assertEquals(listOf(0, null), listOf(bad.testDataSize, bad.pingEndpoints))
        assertEquals(1, reported.size)
    }
}
