/*
 * Maps each width code to a constant, with negative markers for unknown and unmeasured widths.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Wi-Fi channel width: ScanResult.CHANNEL_WIDTH_* (20, 40, 80, 160, 80+80, 320 MHz).
 */
public enum ChannelWidth {
    NOT_PERFORMED(-16384),
    UNKNOWN(-32768),
    WIDTH_20MHZ(0),
    WIDTH_40MHZ(1),
    WIDTH_80MHZ(2),
    WIDTH_160MHZ(3),
    WIDTH_80MHZ_PLUS_MHZ(4),
    WIDTH_320MHZ(5);

    private final int code;

    ChannelWidth(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Every constant is scanned, the markers included: fromValue(2) is WIDTH_80MHZ,
     * fromValue(-16384) is NOT_PERFORMED, and an unlisted code such as 9 gives UNKNOWN.
     */
    public static ChannelWidth fromValue(int width) {
        for (ChannelWidth value : values()) {
            if (value.code == width) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
