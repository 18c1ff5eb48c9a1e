/*
 * Checks SpeedTestResultMapper in both directions: convert parses a measurement's bracketed
 * per-thread results into summary statistics, and convertBack rebuilds the result list and the
 * host pair.
 */
package app.telephony.report

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reports.SpeedTestResult
import speedtest.Statistics

@RunWith(RobolectricTestRunner::class)
class SpeedTestResultMapperTest {

    @Test
    fun summarisesThreadSpeedsAndConvertsBack() {
        val mapper = SpeedTestResultMapper()
        val result = mapper.convert(Statistics.Measurement("host", "addr", 5L, "srv", "[3, 0, -1, 5]")) as SpeedTestResult
        // For [3, 0, -1, 5]: succeeded 8 is 3 + 5, median 1.5 lies halfway between the middle
        // values 0 and 3 of all four, min 0 skips the -1, max is 5, threads counts all four, and
        // pass rate 0.5 is two positive values out of four.
        assertEquals(listOf(8f, 1.5f, 0, 5, 4, 0.5f), listOf(result.succeeded, result.median, result.min, result.max,
            result.threads, result.filePassRate))
        // filesizes prints each value again with three decimals.
        assertEquals("[3.000,0.000,-1.000,5.000]", result.filesizes)

        val back = mapper.convertBack(result) as Statistics.Measurement
        assertEquals(listOf(3f, 0f, -1f, 5f), back.results)
        assertEquals(Statistics.Host("host", "addr"), back.endpoint)

        val empty = mapper.convert(Statistics.Measurement("host", "addr", 5L, "srv", "[]")) as SpeedTestResult
        // An empty list gives -1 for median, min, max and pass rate rather than zero.
        assertEquals(listOf(-1f, -1, -1, -1f), listOf(empty.median, empty.min, empty.max, empty.filePassRate))
    }
}
