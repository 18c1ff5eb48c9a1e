/*
 * Trims fixed counts of characters from both ends; text shorter than head plus tail comes back
 * unchanged, so strip("a", 1, 1) gives "a".
 */
package com.google.android.libraries.maps.ld;

/**
 * Text helper of the app's own code.
 */
public final class TextEnds {
    /** The text without its first head and last tail characters: strip("\"net\"", 1, 1) is "net". */
    public static String strip(String text, int head, int tail) {
        return text.length() < head + tail ? text : text.substring(head, text.length() - tail);
    }
}
