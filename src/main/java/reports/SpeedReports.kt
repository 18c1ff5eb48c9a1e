package reports

/** The upload half of a speed test. */
data class SpeedUploadReport(
    val tts: Long?,
    val speed: Double?,
    val speedTrimmed: Double?,
    val size: Long?,
    val time: Long?,
    val fileSizes: String?,
    val times: String?,
    val ip: String?,
    val host: String?,
    val threads: Int?,
    val cdn: String?,
    val unreliable: Boolean?,
    val events: String?,
    val monitorType: Int?,
    val speedBuff: Double?,
    val speedTrimmedBuff: Double?
)

/** The download half of a speed test. */
data class SpeedDownloadReport(
    val tts: Long?,
    val speed: Double?,
    val speedTrimmed: Double?,
    val size: Long?,
    val time: Long?,
    val fileSizes: String?,
    val times: String?,
    val cdn: String?,
    val ip: String?,
    val host: String?,
    val threads: Int?,
    val unreliable: Boolean?,
    val events: String?
)

/** The summary of one speed test against one server, as SpeedTestResultMapper builds it. */
data class SpeedTestResult(
    val host: String,
    val ip: String,
    val time: Long,
    val succeeded: Float,
    val median: Float,
    val min: Int,
    val max: Int,
    val threads: Int,
    val filesizes: String,
    val srvName: String,
    val filePassRate: Float,
    val thread_speeds: String
)
