package com.tutelatechnologies.sdk.framework;

/**
 * Channel width of a Wi-Fi access point in MHz (8080 for 80+80), from ScanResult.channelWidth.
 */
public enum ChannelWidth {
    NOT_PERFORMED(-16384),
    UNKNOWN(-32768),
    WIDTH_20(20),
    WIDTH_40(40),
    WIDTH_80(80),
    WIDTH_160(160),
    WIDTH_80_PLUS_80(8080),
    WIDTH_320(320);

    private final int code;

    ChannelWidth(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** ScanResult.CHANNEL_WIDTH_* (0 to 5) in order; any other value is UNKNOWN. */
    public static ChannelWidth fromValue(int scanWidth) {
        ChannelWidth[] widths = {WIDTH_20, WIDTH_40, WIDTH_80, WIDTH_160, WIDTH_80_PLUS_80, WIDTH_320};
        return scanWidth >= 0 && scanWidth < widths.length ? widths[scanWidth] : UNKNOWN;
    }
}
