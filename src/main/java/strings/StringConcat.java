/*
 * Appends both parts to the given builder, which keeps them, and returns all of its text.
 */
package strings;

/**
 * Appends two parts to a builder and returns its text.
 */
public final class StringConcat {
    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
