package messages;

/**
 * Joins message parts into one string, or starts a builder from a text.
 */
public final class MessageBuilder {
    public static StringBuilder start(String s) {
        return new StringBuilder(s);
    }

    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
