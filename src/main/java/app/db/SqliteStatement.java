/*
 * Bound program that runs either as an update or delete returning a count, or as an insert
 * returning a long.
 */
package app.db;

public interface SqliteStatement extends SqliteProgram {
    int executeUpdateDelete();

    long executeInsert();
}
