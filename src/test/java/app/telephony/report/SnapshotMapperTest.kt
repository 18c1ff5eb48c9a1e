/*
 * Checks SnapshotMapper, whose index chooses what it maps: 0 maps a TelephonySnapshot to a key
 * map, 1 maps a UDPP record, and 2 turns a list into its string form. The snapshot case shows the
 * client version widened to a Long, the screen booleans written as 1 and 0, and the location and
 * battery groups left out.
 */
package app.telephony.report

import model.LocationInfo
import model.ScreenInfo
import model.TelephonySnapshot
import model.UdppRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SnapshotMapperTest {

    @Test
    fun mapsSnapshotRecordAndList() {
        val snapshot = TelephonySnapshot(
            id = 1, appVrsCode = 7, clientVrsCode = 30, screenInfo = ScreenInfo(true, false),
            locationInfo = LocationInfo(null, 1.0, null, 5.0, null, null, null, null, "gps")
        )
        val map = SnapshotMapper(0).apply(snapshot) as Map<*, *>
        assertEquals(30L, map["CLIENT_VRS_CODE"])
        assertEquals(7, map["APP_VRS_CODE"])
        // ScreenInfo(true, false) becomes SCREEN_ON 1 and SCREEN_LOCKED 0.
        assertEquals(listOf(1, 0), listOf(map["SCREEN_ON"], map["SCREEN_LOCKED"]))
        // no longitude: the location group is left out; put keeps null values, JsonFields.putIfNotNull drops them
        assertFalse(map.containsKey("LOC_ACCURACY"))
        assertTrue(map.containsKey("NAME"))
        assertFalse(map.containsKey("BT_LEVEL"))

        // The UDPP record's null events stay in the map as an explicit null entry.
        assertEquals(mapOf("UDPP_TEST_NAME" to "udp", "UDPP_EVENTS" to null), SnapshotMapper(1).apply(UdppRecord("udp", null)))
        // The list form is the list's toString, with null written as the word null.
        assertEquals("[1, null, a]", SnapshotMapper(2).apply(listOf(1, null, "a")))
    }
}
