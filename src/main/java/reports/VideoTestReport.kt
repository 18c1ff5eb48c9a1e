/*
 * Holds the figures of one video test as nullable fields of a nested data class, so a run only has
 * to fill the measurements it actually took; the outer class has no state of its own.
 */
package reports

/** A video test; its figures are in [Metrics]. */
class VideoTestReport {

    /**
     * Every field except networkChanged and qualityChanged defaults to null, so a caller must
     * always pass those two flags and may name any subset of the rest. Being a data class, two
     * Metrics with equal values compare equal, and copy() can change single fields.
     */
    data class Metrics(
        val initialisationTime: Long? = null,
        val timeToFirstFrame: Long? = null,
        val bufferingTime: Long? = null,
        val bufferingCounter: Int? = null,
        val seekingTime: Long? = null,
        val seekingCounter: Int? = null,
        val events: String? = null,
        val traffic: Long? = null,
        val platformTested: String? = null,
        val interfaceUsed: String? = null,
        val resourceUsed: String? = null,
        val resourceDuration: Long? = null,
        val networkChanged: Boolean,
        val requestedQuality: String? = null,
        val qualityChanged: Boolean,
        val host: String? = null,
        val ip: String? = null,
        val testDuration: Long? = null,
        val bitrate: Int? = null,
        val mime: String? = null,
        val videoHeight: Int? = null,
        val videoWidth: Int? = null,
        val codec: String? = null,
        val profile: String? = null,
        val level: Int? = null,
        val initialBufferTime: Long? = null,
        val stallingRatio: Float? = null,
        val videoPlayDuration: Long? = null,
        val videoResolution: String? = null,
        val videoCode: String? = null,
        val videoCodeProfile: String? = null,
        val bufferingUpdates: String? = null,
        val timeoutReason: String? = null,
        val requestedVideoLength: Long? = null
    )
}
