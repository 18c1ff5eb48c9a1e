/*
 * Fetches config lookups from the BackendServer through HttpDownloader and checks the
 * DownloadResponse it builds: status code, body bytes, headers and the server's clock in seconds.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import com.tutelatechnologies.sdk.framework.DownloadResponse;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {

    @Test
    public void downloadReadsSuccessAndBodilessErrorResponses() throws Exception {
        BackendServer.start();
        BackendServer.deployments.put("dk-http", new String[] {"key", "pkg"});
        try {
            String base = "https://dsc-config.example/config/configlookup?token=";
            DownloadResponse ok = new HttpDownloader().download(new URL(base + "dk-http"));
            assertEquals(200, ok.statusCode);
            assertTrue(new String(ok.body, "UTF-8").contains("\"tut\":"));
            assertEquals(1, ok.headers.get("uTimeSecondsSalt").size());
            // serverTime is in seconds, so it is compared with the local clock divided by 1000,
            // allowing 60 s of difference.
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - ok.serverTime) < 60);

            // 404 without a body: the connection has no error stream, the response an empty body.
            DownloadResponse missing = new HttpDownloader().download(new URL(base + "unknown"));
            assertEquals(404, missing.statusCode);
            // A missing error body still gives a zero-length array, not null.
            assertEquals(0, missing.body.length);
        } finally {
            // Cleanup runs even when an assertion fails, since the server and its deployment map
            // are static.
            BackendServer.deployments.remove("dk-http");
            BackendServer.stop();
        }
    }
}
