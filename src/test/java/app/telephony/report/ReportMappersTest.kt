/*
 * Checks three report mappers, each built with an index that picks which of two report kinds it
 * maps, and checks the key names and value conversions in their output. Boolean fields come out as
 * 1 and 0, some keys are left out entirely, and results are Maps except for device info, which is
 * a JSONObject.
 */
package app.telephony.report

import device.DeviceInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reports.AppConfigReport
import reports.SpeedDownloadReport
import reports.SpeedUploadReport
import reports.UdpTestReport
import reports.VideoTestReport

@RunWith(RobolectricTestRunner::class)
class ReportMappersTest {

    @Test
    fun configAndUdpReports() {
        val config = ConfigAndUdpReportMapper(0).map(AppConfigReport(
            "c", 7, 8, 9, "13", 33, 30L, 1, 2, "h", 5L, true, 0, 0, -1, null, "2.19.1", false, null, "2.2", 21, 10
        )) as Map<*, *>
        // The client version code comes out as a Long, and the boolean flags are written as ints,
        // so NETWORK_ROAMING is 1 and the DASH flag is 0.
        assertEquals(listOf<Any>(30L, 1, 0), listOf(config["CLIENT_VRS_CODE"], config["NETWORK_ROAMING"], config["EXOPLAYER_DASH_AVAILABLE"]))
        assertFalse(config.containsKey("EXOPLAYER_HLS_AVAILABLE"))

        val udp = ConfigAndUdpReportMapper(1).map(UdpTestReport(null, 2.6, null, null, false, 10, 64, "[]", "[]", 100, "u")) as Map<*, *>
        // The echo factor 2.6 is rounded to 3 and stored as a Long, and the false network-changed
        // flag gives 0.
        assertEquals(listOf<Any>(3L, 0, 10), listOf(udp["UDP_ECHO_FACTOR"], udp["UDP_NETWORK_CHANGED"], udp["UDP_PACKETS_SENT"]))
        assertFalse(udp.containsKey("UDP_HOST"))
    }

    @Test
    fun deviceAndUploadReports() {
        val device = DeviceAndUploadReportMapper(0).map(DeviceInfo(
            "m", "maker", 7, 1, 5L, "code", 6L, "pkg", 33, readPhoneState = true, accessFineLocation = false,
            coreEnabled = false, speedCellEnabled = true, speedWifiEnabled = true
        )) as JSONObject
        // Permission flags map true to 0 and false to -1, and an unknown phone count is also -1,
        // while the feature flags use 0 and 1.
        assertEquals(listOf(0, -1, -1, 0, 1), listOf("PM_READ_PHONE_STATE", "PM_ACCESS_FINE_LOCATION", "PHONE_COUNT",
            "IS_CORE_ENABLED", "IS_SPEED_CELL_ENABLED").map { device.getInt(it) })
        assertFalse(device.has("PM_ACCESS_COARSE_LOCATION"))

        val upload = DeviceAndUploadReportMapper(1).map(SpeedUploadReport(
            1L, 2.0, 1.5, 100L, null, "[]", "[]", "addr", null, 4, "cdn", false, null, 2, null, null
        )) as Map<*, *>
        // The upload speed 2.0 passes through as a Double and the monitor type 2 as an Int.
        assertEquals(listOf(2.0, 2), listOf(upload["SP_UL_SPEED"], upload["SP_UL_MONITOR_TYPE"]))
        assertTrue(upload.containsKey("SP_UL_HOST"))
        assertFalse(upload.containsKey("SP_UL_TIME"))
    }

    @Test
    fun downloadAndVideoReports() {
        val download = DownloadAndVideoReportMapper(0).map(SpeedDownloadReport(
            1L, 3.0, 2.5, 100L, null, "[]", "[]", "cdn", "addr", "host", 4, true, null
        )) as Map<*, *>
        // The CDN name and the download speed of 3.0 are copied as given.
        assertEquals(listOf("cdn", 3.0), listOf(download["SP_CDN"], download["SP_DL_SPEED"]))
        assertFalse(download.containsKey("SP_DL_TIME"))

        val video = DownloadAndVideoReportMapper(1).map(VideoTestReport.Metrics(
            bufferingCounter = 2, networkChanged = true, qualityChanged = false, stallingRatio = 0.25f
        )) as Map<*, *>
        // Video metrics turn the two booleans into 1 and 0 and keep the stalling ratio as a Float.
        assertEquals(listOf(2, 1, 0, 0.25f), listOf(video["VT_BUFFERING_COUNTER"], video["VT_NETWORK_CHANGED"],
            video["VT_QUALITY_CHANGED"], video["VT_STALLING_RATIO"]))
        assertTrue(video.containsKey("VT_HOST"))
    }
}
