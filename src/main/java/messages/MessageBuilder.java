/*
 * Appends the parts in order with no separator; a null part adds the text null, so concat("id=",
 * null) gives id=null.
 */
package messages;

/**
 * Joins message parts into one string.
 */
public final class MessageBuilder {
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
