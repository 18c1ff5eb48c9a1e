package model

/** One video test choice: how likely it is drawn, at which quality, from which resource, by which routine. */
data class VideoItem(val probability: Int, val quality: String, val resource: String, val routine: String)

/** One speed-test server. */
data class ServerEntry(val endpoint: String, val name: String, val id: Int)

/** The video player's adaptive track selection and live offset settings. */
data class AdaptiveConfig(
    val minDurationForQualityIncreaseMs: Int,
    val maxDurationForQualityDecreaseMs: Int,
    val minDurationToRetainAfterDiscardMs: Int,
    val bandwidthFraction: Float,
    val initialBitrateEstimate: Long,
    val slidingWindowMaxWeight: Int,
    val bandwidthOverride: Int,
    val initialBitrateEstimateWifi: Long,
    val initialBitrateEstimate2g: Long,
    val initialBitrateEstimate3g: Long,
    val initialBitrateEstimateLte: Long,
    val initialBitrateEstimate5g: Long,
    val initialBitrateEstimate5gSa: Long,
    val initialBitrateEstimate5gNsa: Long,
    val initialBitrateEstimate5gMmwave: Long,
    val liveTargetOffsetMs: Long,
    val liveMinOffsetMs: Long,
    val liveMaxOffsetMs: Long
)

/** Where and as which client the video platform's API is called. */
data class InnerTubeConfig(val url: String, val key: String, val clientName: String, val clientVersion: String)

/** Which triggers start a test, and after what delay. */
data class TriggerConfig(val delayInMs: Long = 0L, val triggers: List<String> = emptyList())
