package telemetry.report

import measurement.BatteryInfo
import measurement.DataTrafficInfo
import measurement.LocationEnabledInfo
import measurement.ServiceStateInfo
import measurement.TelephonyFlags
import measurement.TelephonySnapshot
import measurement.TracerouteReport
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportJsonCodecTest {

    @Test
    fun snapshotRoundTripsAndADamagedSectionAloneIsLost() {
        val snapshot = TelephonySnapshot(
            id = 1, taskId = 2, taskName = "task", jobType = "job", dataEndpoint = "upload", time = 3,
            deviceSdkInt = "33", appVersion = "1.2", clientVrsCode = 42, versionCode = "7", androidVersionName = "13",
            dbVrsCode = 5, reportConfigRevision = 6, reportConfigId = 8, configHash = "h", cohortId = "c",
            serviceState = ServiceStateInfo(true, "Op", "00101", false, 0, null, null, null, 9L, null),
            locationEnabledInfo = LocationEnabledInfo(true),
            batteryInfo = BatteryInfo(80, 100, 1, 2, "Li-ion", 250, 2, 4000, true),
            telephonyFlags = TelephonyFlags(true, 9, null),
            dataUsage = DataTrafficInfo(interval = 60, rxBytesCellTot = 1000),
            networkConnectionType = 1, audioMode = 0
        )
        val codec = ReportJsonCodec(0)
        val json = codec.encode(snapshot)
        assertEquals(80, JSONObject(json.getString("BATTERY_STATUS")).getInt("current_battery_level"))
        assertEquals(9, JSONObject(json.getString("DEVICE_SETTINGS")).getInt("PREFERRED_NETWORK_MODE"))
        assertEquals(snapshot, codec.decode(json))

        json.put("SERVICE_STATE", "{\"is_roaming\":true}")
        json.put("DATA_USAGE", "{not json")
        val partial = codec.decode(json) as TelephonySnapshot
        assertNull(partial.serviceState)
        assertNull(partial.dataUsage)
        assertEquals(snapshot.batteryInfo, partial.batteryInfo)

        json.remove("AUDIO_MODE")
        assertThrows(JSONException::class.java) { codec.decode(json) }
    }

    @Test
    fun tracerouteRoundTripsAndNeedsItsEvents() {
        val report = TracerouteReport(1, 2, "task", "job", "upload", 3, JSONArray("[{\"hop\":1}]"), JSONArray(), "example.org", "addr")
        val codec = ReportJsonCodec(1)
        val back = codec.decode(codec.encode(report)) as TracerouteReport
        assertEquals(report.traceroute.toString(), back.traceroute.toString())
        assertEquals(listOf(3L, "example.org", "addr"), listOf(back.time, back.endpoint, back.ipAddress))

        val json = codec.encode(report).apply { remove("TR_EVENTS") }
        assertThrows(JSONException::class.java) { codec.decode(json) }
    }
}
