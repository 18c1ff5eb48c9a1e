/*
 * Exercises three routes by which DbExporter uploads the SQLite database to BackendServer:
 * exportDatabase with an archive already in the files directory, the asynchronous startExport, and
 * DbExportJob.run. Before each test the database handle is fresh; afterward the server is stopped,
 * the uploads map cleared and the receiver unregistered, since all of these live in static state.
 * BackendServer.uploads maps each request path to its form parts by name. The tests use it to find
 * the payload zip and check its entries and contents.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import backend.BackendServer;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DbStats;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbExporterTest {

    /**
     * Holds the receiver the current test registered, so the After method can unregister it.
     */
    static BroadcastReceiver receiver;

    @Before
    public void openTheRunsDatabase() {
        Config.context = RuntimeEnvironment.getApplication();
        // Cleared so no export state from an earlier test carries into this one.
        Config.archivingInProgress = false;
        DatabaseRecovery.resetDatabaseHandles();
    }

    @After
    public void stopBackend() {
        BackendServer.stop();
        BackendServer.uploads.clear();
        BroadcastDispatcher.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    /** Starts the backend stand-in on a free port (443 may be held by another run) and returns its upload URL. */
    static String startBackend(String path) throws Exception {
        int port;
        // Binding port 0 makes the system pick an unused port; the socket is closed before
        // BackendServer starts so that port is free for it.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        BackendServer.start(port);
        return "https://config.example:" + port + path;
    }

    /** Registers for the export result broadcast (tusdk_6) and returns its "success" extras. */
    static BlockingQueue<Boolean> exportResults(Context context) {
        // Capacity 4 covers the few results one test expects; add throws IllegalStateException if
        // a fifth arrives while four are still unread.
        final BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(4);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only the tusdk_3 extra is queued, read as false when absent.
                results.add(intent.getBooleanExtra("tusdk_3", false));
            }
        };
        BroadcastDispatcher.getInstance(context).registerReceiver(receiver, new IntentFilter("tusdk_6"));
        return results;
    }

    @Test
    public void aLockedExportUploadsTheValidArchiveLeftBefore() throws Exception {
        String url = startBackend("/upload.php");
        Application app = RuntimeEnvironment.getApplication();
        // Leaves TEMPZIP.zip holding one one-byte entry named TNData_1200.sqlite, the archive this
        // export is expected to upload.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), "TEMPZIP.zip")))) {
            zip.putNextEntry(new ZipEntry("TNData_1200.sqlite"));
            zip.write(1);
        }
        // exportDatabase runs to completion in the call and reports through the Export_Result_Flag
        // value of the object it returns.
        assertTrue(DbExporter.exportDatabase(app, "TNData", url, true, 1000).getBoolean("Export_Result_Flag"));
    }

    @Test
    public void manualExportUploadsTheZippedDatabaseAndClearsIt() throws Exception {
        String url = startBackend("/upload.php");
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = Config.getDatabase();
        db.execSQL("INSERT INTO Connection (label) VALUES (?)", new Object[]{"a"});
        BlockingQueue<Boolean> results = exportResults(app);

        // startExport returns before the upload finishes, so the outcome is read from the
        // broadcast queue.
        DbExporter.startExport(app, "TNData", db, url, true);

        // poll returns null after 20 seconds without a result, which then fails the comparison
        // with TRUE.
        assertEquals(Boolean.TRUE, results.poll(20, TimeUnit.SECONDS));
        assertEquals(0, DbStats.countRecords(Config.getDatabase()));
        Map<String, byte[]> upload = null;
        for (Map.Entry<String, Map<String, byte[]>> e : BackendServer.uploads.entrySet()) {
            // The uploaded file name carries a number, so the path is matched by pattern; a later
            // match replaces an earlier one.
            if (e.getKey().matches("/upload.php/TNData_\\d+\\.zip")) {
                upload = e.getValue();
            }
        }
        assertNotNull(upload);
        assertEquals("TNData", new String(upload.get("name"), "UTF-8"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.get("payload")));
        // The entry inside the zip is TNData_0.sqlite, whatever number the zip's own name carries.
        assertEquals("TNData_0.sqlite", zip.getNextEntry().getName());
        // No zip may be left in the files directory after a successful upload.
        for (String name : app.getFilesDir().list()) {
            assertFalse(name.endsWith(".zip"));
        }
    }

    @Test
    public void exportJobUploadsTheDatabaseFileAndRecordsTheExport() throws Exception {
        Config.uploadUrl = startBackend("/upload.php");
        Application app = RuntimeEnvironment.getApplication();
        Config.getDatabase().execSQL("INSERT INTO Connection (label) VALUES (?)", new Object[]{"a"});
        final BlockingQueue<Intent> results = new ArrayBlockingQueue<>(4);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        };
        BroadcastDispatcher.getInstance(app).registerReceiver(receiver, new IntentFilter("tusdk_6"));

        // run is called on the test thread, yet its result still arrives as a broadcast, so it is
        // polled for below.
        new DbExportJob(false, false, true).run();

        Intent result = results.poll(10, TimeUnit.SECONDS);
        // Both tusdk_3 and tusdk_5 must be true in the same result intent.
        assertTrue(result.getBooleanExtra("tusdk_3", false) && result.getBooleanExtra("tusdk_5", false));
        assertTrue(PrefsStore.getLastExportTime(app) > 0);
        assertEquals(0, DbStats.countRecords(Config.getDatabase()));
        byte[] zip = null;
        for (Map.Entry<String, Map<String, byte[]>> e : BackendServer.uploads.entrySet()) {
            // Keeps the payload of the last upload whose path begins with /upload.php/TNData_.
            zip = e.getKey().startsWith("/upload.php/TNData_") ? e.getValue().get("payload") : zip;
        }
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        in.getNextEntry();
        java.io.File copy = new java.io.File(app.getCacheDir(), "exported.sqlite");
        // Files.copy throws if the target already exists, so this relies on a cache directory that
        // is fresh for the test.
        java.nio.file.Files.copy(in, copy.toPath());
        SQLiteDatabase exported = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The exported copy still holds the row inserted before the export while the live database
        // was cleared, so the upload was taken before the clearing.
        assertEquals(1, DbStats.countRecords(exported));
        exported.close();
    }
}
