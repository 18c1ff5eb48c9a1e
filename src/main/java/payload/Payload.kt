/*
 * Lets code handle any report, TracerouteReport among them, through these six shared values alone.
 */
package payload

/** A report that travels as JSON: the fields every report kind shares. */
interface Payload {
    val id: Long
    val taskId: Long
    val taskName: String
    val jobType: String
    val dataEndpoint: String
    val time: Long
}
