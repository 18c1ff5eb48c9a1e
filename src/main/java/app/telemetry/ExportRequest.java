/*
 * Carries the five inputs of one manual export in final fields, so the export thread reads a fixed
 * set of references after the request is handed over.
 */
package app.telemetry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One manual database export: what DbExporter.startExport hands to its thread.
 */
public class ExportRequest {
    public final Context context;
    public final String tableName;
    public final SQLiteDatabase database;
    public final String filePath;
    public final boolean isAppOpen;

    /**
     * No argument is checked, and the context and database are held by reference, not copied.
     */
    public ExportRequest(Context context, String tableName, SQLiteDatabase database, String filePath, boolean isAppOpen) {
        this.context = context;
        this.tableName = tableName;
        this.database = database;
        this.filePath = filePath;
        this.isAppOpen = isAppOpen;
    }
}
