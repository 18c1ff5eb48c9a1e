/*
 * Maps the six fields every payload shares to and from JSON objects under fixed upper-case keys. A
 * subclass adds its own keys on top of encode and builds its payload in decode, where it can read
 * the shared part with parseBase.
 */
package telemetry.report

import org.json.JSONException
import org.json.JSONObject
import payload.Payload

/** Reads and writes the fields every payload shares; subclasses add their own. */
abstract class JsonCodec {

    /** The shared fields as read back by [parseBase]. */
    data class Base(
        override val id: Long,
        override val taskId: Long,
        override val taskName: String,
        override val jobType: String,
        override val dataEndpoint: String,
        override val time: Long
    ) : Payload

    /**
     * Open, so a subclass can call it and put its own keys into the returned object; these key
     * names must match the ones parseBase reads, or a round trip throws.
     */
    open fun encode(payload: Payload): JSONObject = JSONObject().apply {
        put("ID", payload.id)
        put("TASK_ID", payload.taskId)
        put("TASK_NAME", payload.taskName)
        put("JOB_TYPE", payload.jobType)
        put("DATA_ENDPOINT", payload.dataEndpoint)
        put("TIME", payload.time)
    }

    abstract fun decode(json: JSONObject): Payload

    /** Every shared field is required: a missing one throws JSONException. */
    @Throws(JSONException::class)
    fun parseBase(json: JSONObject): Base = Base(
        id = json.getLong("ID"),
        taskId = json.getLong("TASK_ID"),
        taskName = json.getString("TASK_NAME"),
        jobType = json.getString("JOB_TYPE"),
        dataEndpoint = json.getString("DATA_ENDPOINT"),
        time = json.getLong("TIME")
    )
}
