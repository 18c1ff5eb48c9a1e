package app.telemetry;

/** SDK-wide switch that MediaUrlResolver reads while building its upload. */
public final class SdkSettings {
    public static boolean enabled;
}
