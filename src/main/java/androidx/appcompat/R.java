package androidx.appcompat;

/** The app's own obfuscated resource holders: static nested classes with the members the code calls. */
public final class R {

    public static final class string {
    }

    public static final class style {
    }

    public static final class id {
    }

    public static final class color {
    }

    public static final class layout {

        // app.sdk.CompositeSdk: the version number at the head of a SignalSdk id ("<version>-<uuid>").
        public static int d(String sdkId) {
            return Integer.parseInt(sdkId.substring(0, sdkId.indexOf('-')));
        }
    }

    public static final class dimen {
    }
}
