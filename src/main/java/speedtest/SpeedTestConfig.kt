/*
 * Gathers the tunable settings of a speed test in one mutable object whose properties a caller
 * assigns one by one after construction. Nothing here checks them, so counts, sizes and timeouts
 * keep whatever is set, including the zero defaults.
 */
package speedtest

/** The settings a speed test runs with; a new one holds zeros, no endpoints and the FAST mode. */
class SpeedTestConfig {
    var testDataSize: Int = 0
    var pingTimeoutMs: Long = 0
    var downloadTimeoutMs: Long = 0
    var uploadTimeoutMs: Long = 0
    var numOfPacketsInTest: Int = 0
    /**
     * The three endpoint lists stay null until assigned, so a reader has to handle null as well as
     * an empty list.
     */
    var pingEndpoints: List<Endpoint>? = null
    var bandwidthMeterWindow: Int = 0
    var numOfPingTests: Int = 0
    var scoreBoostFactor: Float = 0f
    var numOfActivePingTests: Int = 0
    var mobileScoreFactor: Float = 0f
    var downloadFileUrls: List<Endpoint>? = null
    var numOfSecsToGetBandwidth: Int = 0
    var maxTotalPings: Int = 0
    var uploadPacketSize: Long = 0
    var downloadTestSize: Long = 0
    var bandwidthActiveConnections: Int = 0
    var bandwidthMeterCount: Int = 0
    var topStreamCount: Int = 0
    var midStreamCount: Int = 0
    var sequentialHostSwitch: Int = 0
    var uploadConnections: Int = 0
    var intervalPingTimeSecs: Int = 0
    var latencyEndpoints: List<Endpoint>? = null
    var intervalLatencyTests: Int = 0
    var latencyTimeoutSecs: Int = 0
    var intervalBandwidthTimeSecs: Int = 0
    var latencyTestSize: Int = 0
    var baseLatencyPingCount: Int = 0
    var testMode: SpeedTestMode = SpeedTestMode.FAST
}
