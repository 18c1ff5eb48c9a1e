/*
 * Closeable target for positional argument binding, with one setter each for integer, blob, null,
 * text and real values.
 */
package app.db;

import java.io.Closeable;

public interface SqliteProgram extends Closeable {
    void bindLong(int index, long value);

    void bindBlob(int index, byte[] value);

    void bindNull(int index);

    void bindString(int index, String value);

    void bindDouble(int index, double value);
}
