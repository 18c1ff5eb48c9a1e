/*
 * Joins a base and a suffix by plain concatenation, with no separator.
 */
package strings;

/**
 * Builds a file name from a base and a suffix.
 */
public final class FileNames {
    public static String build(String base, String suffix) {
        return base + suffix;
    }
}
