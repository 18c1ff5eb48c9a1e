package android.support.v4.media;

/**
 * Starts a message builder from a text.
 */
public final class a_2 {
    public static StringBuilder a(String s) {
        return new StringBuilder(s);
    }
}
