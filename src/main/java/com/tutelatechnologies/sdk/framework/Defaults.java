package com.tutelatechnologies.sdk.framework;

/**
 * Holders of the SDK's marker defaults; reading them loads the defaults.
 */
public class Defaults {
    public static DefaultValues values = new DefaultValues();
    public static DefaultMarker instance = new DefaultMarker();

    // ThrottlingHistoricals (issue 8)
    // Telephony (issue 4): the marker the telephony readers read.
    public static DefaultMarker marker = instance;

    // Connection snapshots: n copies of a value as a JSON-array text, formatList(1, "5") is "[5]".
    public static String formatList(int n, String value) {
        StringBuilder list = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            list.append(i > 0 ? "," : "").append(value);
        }
        return list.append("]").toString();
    }

    // ThrottlingHistoricals (issue 8) reads marker too.

    // Test records (issue 10)
    /** A bracketed list of count copies of value: fillArray(2, "-16384") is "[-16384,-16384]". */
    public static String fillArray(int count, String value) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : ",").append(value);
        }
        return sb.append("]").toString();
    }

    // Export records (issue 7): the payload of a record without payloads, and of one whose
    // payload is not measured yet
    public static String unsetPayload = "-16384";
    public static String enabledPayload = "[-32768,[],[],[]]";
}
