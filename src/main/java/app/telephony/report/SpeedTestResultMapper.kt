/*
 * Converts a Statistics.Measurement into a SpeedTestResult by deriving summary figures from its
 * list of per-thread results, and rebuilds a Measurement from a SpeedTestResult in the other
 * direction. convert derives median, minimum, maximum, thread count, pass rate and two string
 * renderings of the raw values. convertBack carries over only host, ip, time, server name and
 * thread speeds, so the derived figures are not restored.
 */
package app.telephony.report

import reports.SpeedTestResult
import speedtest.Statistics
import java.text.DecimalFormat
import java.util.Collections
import mapping.BidirectionalMapper
import org.json.JSONArray

/** Converts speed test measurements to and from [SpeedTestResult]. */
class SpeedTestResultMapper : BidirectionalMapper {

    override fun convert(input: Any): Any {
        val r = input as Statistics.Measurement
        val results = r.results

        val host = r.endpoint.host
        val ip = r.endpoint.ip
        val time = r.time
        val succeeded = r.speed()
        // median cut to three decimals
        val median = (if (results != null && results.size != 0) Statistics.percentile(results, 50) else -1f)
            .let { (it * 1000f).toInt() / 1000f }
        // smallest non-negative value
        val min = Math.round(
            if (results != null && results.size != 0) results.filter { it >= 0f }.minOrNull() ?: Float.MAX_VALUE else -1f
        )
        val max = Math.round(if (results != null && results.size != 0) Collections.max(results) else -1f)
        // A null list gives -1, while an empty list gives 0.
        val threads = results?.size ?: -1
        val speeds = JSONArray().apply {
            results?.forEach { put(it) }
        }.toString()
        val srvName = r.srvName

        // share of results above zero
        val passed = results?.count { it > 0F }?.toFloat() ?: 0F
        // For example, results [2, 0, 5, -1] give 2 of 4 passed, so 0.5; a null or empty list
        // gives -1.
        val filePassRate = if (results == null || results.isEmpty()) -1F else passed / results.size

        val format = DecimalFormat("0.000")
        val filesizes = "[" + results.orEmpty().joinToString(", ") { value ->
            val text = try {
                format.format(value)
            } catch (e: IllegalArgumentException) {
                value.toString()
            }
            // DecimalFormat follows the default locale, which may use a decimal comma, so 1,500
            // becomes 1.500; the outer replace then strips the spaces left by the separator.
            text.replace(",", ".")
        }.replace(" ", "") + "]"
        return SpeedTestResult(
            host,
            ip,
            time,
            succeeded,
            median,
            min,
            max,
            threads,
            filesizes,
            srvName,
            filePassRate,
            speeds
        )
    }

    override fun convertBack(input: Any): Any {
        val r = input as SpeedTestResult
        return Statistics.Measurement(r.host, r.ip, r.time, r.srvName, r.thread_speeds)
    }
}
