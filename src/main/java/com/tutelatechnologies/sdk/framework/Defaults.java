/*
 * Static holders of the shared DefaultValues and DefaultMarker, with marker payload texts and a
 * list formatter.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Holders of the SDK's marker defaults; reading them loads the defaults.
 */
public class Defaults {
    /**
     * Declared before instance because building the DefaultMarker can start DefaultMarker's static
     * init, which reads values, so values must already be set.
     */
    public static DefaultValues values = new DefaultValues();
    public static DefaultMarker instance = new DefaultMarker();

    // The marker the telephony readers and ThrottlingHistoricals read.
    public static DefaultMarker marker = instance;

    // Connection snapshots and test records: n copies of a value as a JSON-array text, formatList(1, "5") is "[5]".
    public static String formatList(int n, String value) {
        // An n of 0 gives "[]", and a negative n makes nCopies throw IllegalArgumentException.
        return NetworkUtils.formatRow(java.util.Collections.nCopies(n, value).toArray());
    }

    // Export records: the payload of a record without payloads, and of one whose
    // payload is not measured yet
    public static String unsetPayload = "-16384";
    public static String enabledPayload = "[-32768,[],[],[]]";
}
