/*
 * A SQL string paired with the logic that binds its arguments onto a SqliteProgram.
 */
package app.db;

public interface SqlStatement {
    void bindTo(SqliteProgram sqliteProgram);

    String getSql();
}
