/*
 * Defines a closeable helper that names a database, toggles write-ahead logging and hands out a
 * writable SupportDatabase, plus an abstract Callback that carries a schema version and hooks for
 * open, create, upgrade, configure and downgrade.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.io.File;

public interface OpenHelper extends Closeable {

    @Override
    void close();

    String getDatabaseName();

    void setWriteAheadLoggingEnabled(boolean enabled);

    SupportDatabase getWritableDatabase();

    abstract class Callback {
        /**
         * Schema version, set once by the constructor.
         */
        public final int version;
        public abstract void onOpen(SupportDatabase dbInternal);

        public abstract void onCreate(SupportDatabase dbInternal);

        public abstract void onUpgrade(SupportDatabase dbInternal, int oldVersion, int newVersion);

        public abstract void onConfigure(SupportDatabase dbInternal);

        public abstract void onDowngrade(SupportDatabase dbInternal, int oldVersion, int newVersion);

        public Callback(int version) {
            this.version = version;
        }

        /**
         * Deletes the file unless the path is ":memory:" in any letter case or is blank after
         * trimming; filePath must be non-null, and any exception from deletion is swallowed.
         */
        public final void deleteDatabase(String filePath) {
            if (!filePath.equalsIgnoreCase(":memory:") && filePath.trim().length() != 0) {
                try {
                    SQLiteDatabase.deleteDatabase(new File(filePath));
                } catch (Exception e) {
                    // Deletion is best effort; failures are ignored.
                }
            }
        }
    }

    public interface Marker {

    }
}
