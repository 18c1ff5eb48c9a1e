package app.options;

/** Stands in for the transfer library's typed key that TransferConfig records in seenKeys. */
public final class Tag<T> {
}
