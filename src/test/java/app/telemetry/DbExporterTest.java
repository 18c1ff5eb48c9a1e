package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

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
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbExporterTest {

    static BroadcastReceiver receiver;

    @After
    public void stopBackend() {
        BackendServer.stop();
        BroadcastDispatcher.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    /** Starts the backend stand-in on a free port (443 may be held by another run) and returns its upload URL. */
    static String startBackend(String path) throws Exception {
        int port;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        BackendServer.start(port);
        return "https://config.example:" + port + path;
    }

    /** Registers for the export result broadcast (tusdk_6) and returns its "success" extras. */
    static BlockingQueue<Boolean> exportResults(Context context) {
        final BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(4);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getBooleanExtra("tusdk_3", false));
            }
        };
        BroadcastDispatcher.getInstance(context).registerReceiver(receiver, new IntentFilter("tusdk_6"));
        return results;
    }

    @Test
    public void manualExportUploadsTheZippedDatabaseAndClearsIt() throws Exception {
        String url = startBackend("/upload.php");
        Application app = RuntimeEnvironment.getApplication();
        Config.context = app;
        SQLiteDatabase db = Config.getDatabase();
        db.execSQL("INSERT INTO Connection (label) VALUES (?)", new Object[]{"a"});
        BlockingQueue<Boolean> results = exportResults(app);

        DbExporter.startExport(app, "TNData", db, url, true);

        assertEquals(Boolean.TRUE, results.poll(20, TimeUnit.SECONDS));
        assertEquals(0, DbStats.countRecords(Config.getDatabase()));
        Map<String, byte[]> upload = null;
        for (Map.Entry<String, Map<String, byte[]>> e : BackendServer.uploads.entrySet()) {
            if (e.getKey().matches("/upload.php/TNData_\\d+\\.zip")) {
                upload = e.getValue();
            }
        }
        assertNotNull(upload);
        assertEquals("TNData", new String(upload.get("name"), "UTF-8"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.get("payload")));
        assertEquals("TNData_0.sqlite", zip.getNextEntry().getName());
        for (String name : app.getFilesDir().list()) {
            assertFalse(name.endsWith(".zip"));
        }
    }
}
