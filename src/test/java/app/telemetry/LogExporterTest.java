/*
 * Runs LogExporter against the BackendServer. A written log line goes into a pipe-separated tlog
 * file, which is zipped and uploaded under a name starting with /logUpload.php/TUSdk.tlog_, with
 * the deployment key sent as a separate part. Uploads travel through the network queue, so the
 * tests poll BackendServer.uploads and the exporter's flags instead of waiting on a callback, and
 * teardown waits for the queue to drain before stopping the server. The third test drives the
 * retry and folder-reset rules directly through the exporter's fields.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import backend.BackendServer;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.SdkController;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogExporterTest {

    @After
    public void stopBackend() throws Exception {
        // Waits up to 100 × 100 ms = 10 s for the queue to go idle, so no upload is still in
        // flight when the server stops.
        for (int wait = 0; NetworkQueueExecutor.currentTag != null && wait < 100; wait++) {
            Thread.sleep(100);
        }
        BackendServer.stop();
        BackendServer.uploads.clear();
    }

    static LogExporter exporter(Application app) {
        // Every test uses deployment dk1 and base name TUSdk, and the upload keys and record
        // contents are checked against these.
        return new LogExporter(new LogFileSet(app, "dk1", "TUSdk", "11.1.3", "1", "-16384"));
    }

    @Test
    public void anErrorLineIsWrittenZippedAndUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config.context = app;
        Config.logUploadUrl = DbExporterTest.startBackend("/logUpload.php");
        Config.getSettings().exportNetworkType = 2;

        // A pipe and a line break in the message stay inside the record.
        exporter(app).write(LogLevel.ERROR.level, "TUTest", "boom|at\nstep 2", "");

        byte[] zip = null;
        // Polls up to 200 × 100 ms = 20 s for the zipped upload; its deployment part must carry
        // dk1.
        for (int wait = 0; zip == null && wait < 200; wait++) {
            Thread.sleep(100);
            for (Map.Entry<String, Map<String, byte[]>> e : BackendServer.uploads.entrySet()) {
                if (e.getKey().startsWith("/logUpload.php/TUSdk.tlog_")) {
                    assertEquals("dk1", new String(e.getValue().get("deployment"), "UTF-8"));
                    zip = e.getValue().get("payload");
                }
            }
        }
        assertNotNull(zip);
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        String lines = "";
        // Joins the text of every zip entry, so the check does not depend on how the upload was
        // split into entries.
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            lines += new String(in.readAllBytes(), "UTF-8");
        }
        // The pipe and the line break both became spaces, so the message cannot split the
        // pipe-separated, one-per-line record.
        assertTrue(lines.contains("\"message\":\"boom at step 2\""));
        assertTrue(lines.contains("\"deploymentKey\":\"dk1\""));
    }

    @Test
    public void aStopThatClearsJobsStillUploadsThePendingLines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config.context = app;
        Config.logUploadUrl = DbExporterTest.startBackend("/logUpload.php");
        Config.getSettings().exportNetworkType = 2;
        LogExporter exporter = exporter(app);
        // A ready-made pipe-separated record is written straight to the tlog file, so it reaches
        // the server only if the stop path uploads it.
        java.nio.file.Files.write(exporter.config.tlogFile.toPath(), (System.currentTimeMillis() + "|2|pending||TUTest|0.0|0.0|0.0|Background\n").getBytes("UTF-8"));
        // The sink installed before is put back in finally, so later tests keep their logger.
        LogSink installed = DebugLog.sink;
        DebugLog.sink = exporter;
        try {
            SdkController.stopSdk(false, true, true, true);
        } finally {
            DebugLog.sink = installed;
        }
        // Waits up to 20 s for the export started by the stop to finish.
        for (int wait = 0; exporter.exporting && wait < 200; wait++) {
            Thread.sleep(100);
        }
        assertFalse(exporter.exporting);
        assertTrue(BackendServer.uploads.keySet().stream().anyMatch(k -> k.startsWith("/logUpload.php/TUSdk.tlog_")));
    }

    @Test
    public void threeFailuresWaitAndAChangedDeviceIdResetsTheFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config.context = app;
        LogExporter exporter = exporter(app);
        // Three failures block sending, and the first blocked call starts the retry timer.
        exporter.failCount = 3;
        assertFalse(exporter.canSend());
        java.util.Timer wait = exporter.timer;
        // A later blocked call does not restart the one-hour wait.
        assertFalse(exporter.canSend());
        assertSame(wait, exporter.timer);
        // Running the timer task by hand ends the wait without any time passing.
        exporter.new RetryTimerTask().run();
        assertTrue(exporter.canSend());

        // A device-info file naming another device, plus an existing tlog file, sets up the reset:
        // onStateChange sees the id differ, deletes the tlog file and writes the current id back.
        try (FileOutputStream out = new FileOutputStream(exporter.config.dinfoFile)) {
            out.write(new JSONObject().put("deviceId", "another device").toString().getBytes("UTF-8"));
        }
        new FileOutputStream(exporter.config.tlogFile).close();
        exporter.onStateChange(true, true);
        assertFalse(exporter.config.tlogFile.exists());
        assertEquals(DeviceInfo.getDeviceId(app), exporter.readDeviceInfo().getString("deviceId"));
    }
}
