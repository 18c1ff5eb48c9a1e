/*
 * Wraps another JSON adapter so that a JSON null reads as Java null without ever reaching the
 * delegate.
 */
package app.json;

import app.jsoncore.JsonAdapter;
import app.jsoncore.JsonReader;

import javax.annotation.Nullable;

public final class NullSafeAdapter<T> extends JsonAdapter<T> {
    public final JsonAdapter<T> delegate;

    public NullSafeAdapter(JsonAdapter<T> jsonAdapter) {
        this.delegate = jsonAdapter;
    }

    @Override
    @Nullable
    public T fromJson(JsonReader jsonReader) {
        // The null token is consumed before returning so the reader moves past it; otherwise the
        // next read would meet the same null.
        if (jsonReader.peek() == JsonReader.Token.NULL) {
            jsonReader.nextNull();
            return null;
        }
        return this.delegate.fromJson(jsonReader);
    }

    @Override
    public String toString() {
        return delegate + ".nullSafe()";
    }
}
