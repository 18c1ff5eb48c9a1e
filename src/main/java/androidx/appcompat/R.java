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
    }

    public static final class dimen {
    }
}
