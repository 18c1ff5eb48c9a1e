/*
 * Turns the JSON per-thread speeds of a speed test into numbers. Measurement parses them when it
 * is built and sums the positive ones, while percentile summarises any list of floats.
 */
package speedtest

import org.json.JSONArray

/** Summary figures over the per-thread speeds of one speed test. */
object Statistics {

    /** The p-th percentile (0..100) of the values, interpolated between the two nearest ranks. */
    fun percentile(values: List<Float>, p: Int): Float {
        // Needs at least one value. Example: four values at p = 50 give rank 0.5 * 3 = 1.5, so low
        // is 1 and high is 2, and the result lies halfway between the second and third sorted
        // values.
        val sorted = values.sorted()
        val rank = p / 100f * (sorted.size - 1)
        val low = rank.toInt()
        // minOf keeps high in range at p = 100, where rank is size - 1, low is the last index and
        // the interpolation weight is zero.
        val high = minOf(low + 1, sorted.size - 1)
        return sorted[low] + (sorted[high] - sorted[low]) * (rank - low)
    }

    /** The host and address a measurement ran against. */
    data class Host(val host: String, val ip: String)

    /**
     * One speed test against one server. threadSpeeds is the JSON array of the speeds of its
     * threads, one per thread; a failed thread holds a value of zero or below.
     */
    class Measurement(host: String, ip: String, val time: Long, val srvName: String, threadSpeeds: String) {
        val endpoint = Host(host, ip)
        /**
         * Parsed once, at construction, so a malformed string throws JSONException there rather
         * than in speed().
         */
        val results: List<Float> = JSONArray(threadSpeeds).let { a -> List(a.length()) { a.getDouble(it).toFloat() } }

        /** The speed of the whole test: the sum of its threads' speeds, failed threads adding nothing. */
        fun speed(): Float = results.filter { it > 0f }.sum()
    }
}
