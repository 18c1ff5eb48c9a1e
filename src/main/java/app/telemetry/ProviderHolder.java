package app.telemetry;

/**
 * Holds the shared {@link SdkCallback} instance.
 */
public final class ProviderHolder {

    /** The shared instance. */
    public static final SdkCallback delegate = new SdkInitializer();

}
