package model

/** The speed-test settings as the config server sends them; ConfigMapper turns them into a SpeedTestConfig. */
data class SpeedTestSettings(
    val pingPayloadBytes: Int,
    val pingTimeoutMs: Long,
    val downloadTimeoutMs: Long,
    val uploadTimeoutMs: Long,
    val numOfPackets: Int,
    val bandwidthMeterWindow: Int,
    val numOfPingTests: Int,
    val scoreBoostFactor: Float,
    val numOfActivePingTests: Int,
    val mobileScoreFactor: Float,
    val bandwidthTestSeconds: Int,
    val maxTotalPings: Int,
    val uploadSize: Long,
    val bandwidthTestPayloadBytes: Long,
    val intervalPingSecs: Int,
    val intervalLatencyTests: Int,
    val latencyTimeoutSecs: Int,
    val intervalBandwidthSecs: Int,
    val latencyTestSize: Int,
    val baseLatencyPingCount: Int,
    val additionalFields: AdditionalFields
) {
    /** The test mode, the server lists and the numbered integer fields that SpeedTestSettingsReader reads by position. */
    data class AdditionalFields(
        val testMode: String,
        val pingUrls: List<ServerEntry>?,
        val downloadUrls: List<ServerEntry>?,
        val latencyUrls: List<ServerEntry>?,
        val intFields: List<Int>
    )
}
