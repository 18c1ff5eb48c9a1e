/*
 * Holds one snapshot's traffic counters as nullable longs that all default to null, writes them
 * through JsonSection and reads them back with fromJsonString. A counter absent from the text,
 * which is how Gson writes a null one, comes back null.
 */
package measurement

import com.google.gson.JsonParseException

/** Traffic counters of the Wi-Fi and cell interfaces: deltas over [interval] and totals. */
data class DataTrafficInfo(
    val txBytesWifiDelta: Long? = null,
    val rxBytesWifiDelta: Long? = null,
    val txBytesCellDelta: Long? = null,
    val rxBytesCellDelta: Long? = null,
    val interval: Long? = null,
    val txDropsWifiDelta: Long? = null,
    val txPacketsWifiDelta: Long? = null,
    val txDropsCellDelta: Long? = null,
    val txPacketsCellDelta: Long? = null,
    val rxDropsWifiDelta: Long? = null,
    val rxPacketsWifiDelta: Long? = null,
    val rxDropsCellDelta: Long? = null,
    val rxPacketsCellDelta: Long? = null,
    val txDropsWifiTot: Long? = null,
    val txPacketsWifiTot: Long? = null,
    val txDropsCellTot: Long? = null,
    val txPacketsCellTot: Long? = null,
    val rxDropsWifiTot: Long? = null,
    val rxPacketsWifiTot: Long? = null,
    val rxDropsCellTot: Long? = null,
    val rxPacketsCellTot: Long? = null,
    val rxBytesCellTot: Long? = null,
    val rxBytesWifiTot: Long? = null,
    val txBytesCellTot: Long? = null,
    val txBytesWifiTot: Long? = null
) : JsonSection {
    companion object {
        /** Null for null, blank or malformed text; never throws. */
        fun fromJsonString(text: String?): DataTrafficInfo? =
            if (text.isNullOrBlank()) null
            else try {
                // Gson returns null without throwing for the text null, so that input also yields
                // null.
                fromJson(text, DataTrafficInfo::class.java)
            } catch (e: JsonParseException) {
                // Gson reports malformed text, such as an unclosed brace, as JsonSyntaxException,
                // a subclass of JsonParseException, so it ends here.
                null
            }
    }
}
