package app.sdk;

/** Ids of the bundled signal SDK ("<version>-<uuid>"). */
public final class SdkIds {
    // app.sdk.CompositeSdk: the version number at the head of a SignalSdk id ("<version>-<uuid>").
    public static int versionOf(String sdkId) {
        return Integer.parseInt(sdkId.substring(0, sdkId.indexOf('-')));
    }
}
