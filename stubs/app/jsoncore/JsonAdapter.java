package app.jsoncore;

import javax.annotation.Nullable;

/** Stands in for the bundled JSON library's adapter base: turns what a JsonReader yields into a value. */
public abstract class JsonAdapter<T> {
    @Nullable
    public abstract T fromJson(JsonReader reader);
}
