package reports

/** One UDP test: what was sent to the echo host and when the echoes came back. */
data class UdpTestReport(
    val events: String?,
    val echoFactor: Double,
    val host: String?,
    val ip: String?,
    val networkChanged: Boolean,
    val packetsSent: Int?,
    val payloadSize: Int?,
    val receivedTimes: String?,
    val sentTimes: String?,
    val targetSendKbps: Int?,
    val testName: String?
)
