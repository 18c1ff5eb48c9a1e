package com.google.android.libraries.maps.ld;

/**
 * String helper: the text between the first {@code head} and the last {@code tail} characters.
 */
public class c_2 {
    public static String a(String s, int head, int tail) {
        return s.substring(head, s.length() - tail);
    }
}
