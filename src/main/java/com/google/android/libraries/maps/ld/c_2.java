package com.google.android.libraries.maps.ld;

/**
 * Text helper of the app's own code.
 */
public final class c_2 {
    /** The text without its first head and last tail characters: a("\"net\"", 1, 1) is "net". */
    public static String a(String text, int head, int tail) {
        return text.length() < head + tail ? text : text.substring(head, text.length() - tail);
    }
}
