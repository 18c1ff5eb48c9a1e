/*
 * Parses the leading version number from an SDK id.
 */
package app.sdk;

/** Ids of the bundled signal SDK ("<version>-<uuid>"). */
public final class SdkIds {
    /** The version number at the head of a SignalSdk id. */
    public static int versionOf(String sdkId) {
        // For "12-abc" indexOf gives 2 and "12" is parsed; an id without '-' makes substring
        // throw.
        return Integer.parseInt(sdkId.substring(0, sdkId.indexOf('-')));
    }
}
