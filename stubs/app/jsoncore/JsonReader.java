package app.jsoncore;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/** Stands in for the bundled JSON library's streaming reader; hands on to android.util.JsonReader. */
public final class JsonReader {
    public enum Token { BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT }

    private final android.util.JsonReader reader;

    public JsonReader(Reader in) {
        reader = new android.util.JsonReader(in);
        // Any value may stand at the top, as in the bundled library, not only an object or array.
        reader.setLenient(true);
    }

    public Token peek() {
        try {
            return Token.valueOf(reader.peek().name());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void nextNull() {
        try {
            reader.nextNull();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
