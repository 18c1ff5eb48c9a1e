/*
 * Builds ContentValues rows for the WifiVisibility table and formats single scan results as
 * bracketed text.
 */
package app.telemetry;

import android.content.ContentValues;

import java.util.Locale;

/**
 * Builds rows for the WifiVisibility table.
 */
public class WifiVisibilityTable {

	/** Name of the table the rows are written to */
	public static final String TABLE_NAME = "WifiVisibility";

	/**
	 * Maps each argument to its column; the tuwv arguments are stored under TWV column names.
	 */
	public static ContentValues buildValues(long time, String BSSID,
			String SSID, int RSSI, int frequency, String location,
			String capabilities, int tuwv1, int tuwv2, int tuwv3, int tuwv4,
			String tuwv5) {
		ContentValues values = new ContentValues();
		values.put("TIMESTAMP", time);
		values.put("BSSID", BSSID);
		values.put("SSID", SSID);
		values.put("RSSI", RSSI);
		values.put("FREQUENCY", frequency);
		values.put("LOCATION", location);
		values.put("CAPABILITIES", capabilities);
		values.put("TWV1", tuwv1);
		values.put("TWV2", tuwv2);
		values.put("TWV3", tuwv3);
		values.put("TWV4", tuwv4);
		values.put("TWV5", tuwv5);
		return values;
	}

	public static class ScanEntry {
		public int rssi;
		public int frequency;
		public String ssid;

		public ScanEntry(int rssi, int frequency, String ssid) {
			this.rssi = rssi;
			this.frequency = frequency;
			// A null SSID, or one containing '[', ',' or ']', is stored as -32768, since those
			// characters would collide with the delimiters toString writes.
			if ((ssid != null) && (!ssid.matches(".*[\\[,\\]].*"))) {
				this.ssid = ssid;
			} else {
				this.ssid = "-32768";
			}
		}

		@Override
		public String toString() {
			// Locale.ENGLISH keeps the digits ASCII whatever the device locale; rssi -60,
			// frequency 2412 and ssid home give [-60,2412,home].
			return String.format(Locale.ENGLISH, "[%d,%d,%s]", rssi, frequency,
					ssid);
		}
	}
}
