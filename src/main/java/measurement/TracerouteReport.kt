package measurement

import org.json.JSONArray
import payload.Payload

/** The hops and events of one traceroute to an endpoint. */
data class TracerouteReport(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val time: Long,
    val traceroute: JSONArray,
    val events: JSONArray,
    val endpoint: String,
    val ipAddress: String
) : Payload
