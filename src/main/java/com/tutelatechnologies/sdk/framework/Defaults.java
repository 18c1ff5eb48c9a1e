package com.tutelatechnologies.sdk.framework;

/**
 * Holders of the SDK's marker defaults; reading them loads the defaults.
 */
public class Defaults {
    public static DefaultMarker instance = new DefaultMarker();
    public static DefaultValues values = new DefaultValues();

    // ThrottlingHistoricals (issue 8)
    public static DefaultMarker marker = instance;
    // Test records (issue 10)
    /** A bracketed list of count copies of value: fillArray(2, "-16384") is "[-16384,-16384]". */
    public static String fillArray(int count, String value) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : ",").append(value);
        }
        return sb.append("]").toString();
    }
}
