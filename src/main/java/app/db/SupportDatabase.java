/*
 * Closeable database handle offering transactions (begin, mark successful, end), raw SQL
 * execution, compiled statements, Cursor queries that can take a CancellationSignal, and checks on
 * path, open state, lock ownership and attached databases.
 */
package app.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public interface SupportDatabase extends Closeable {
    void beginTransaction();

    Cursor query(String query);

    boolean inTransaction();

    boolean isDbLockedByCurrentThread();

    String getPath();

    void closeDatabase();

    Cursor rawQuery(SqlStatement statement);

    List<Pair<String, String>> getAttachedDbs();

    void setTransactionSuccessful();

    void execSQL(String sql);

    void endTransaction();

    boolean isOpen();

    SqliteStatement compileStatement(String sql);

    Cursor queryWithSignal(SqlStatement sqlStatement, CancellationSignal signal);
}
