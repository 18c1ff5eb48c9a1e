/*
 * Exercises DscUpdateManager's config refresh from end to end. A refresh downloads a config and
 * checks the clock and the signature. On success it rewrites the TUCPPSharedPreferences file and
 * records metadata, and in every case it announces the outcome with a "TU:
 * Configuration_Refreshed" broadcast. The tests listen for that broadcast through
 * BroadcastDispatcher and read the outcome from its extras, so each check starts with a poll on
 * the results queue. One test fetches from the BackendServer and sees both failure paths keep the
 * old config; the other swaps in a downloader that returns a fixed body, to reach the success
 * path.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import backend.BackendServer;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.SdkController;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DscUpdateManagerTest {
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences config = context.getSharedPreferences("TUCPPSharedPreferences", Context.MODE_PRIVATE);
    /**
     * Holds 4 outcomes. add throws if a fifth arrives before the queue is drained, and poll
     * returns null if nothing arrives within its timeout.
     */
    final BlockingQueue<Intent> results = new ArrayBlockingQueue<>(4);

    /**
     * Must run before the refresh starts, so the outcome broadcast is not missed; each call adds
     * one more receiver.
     */
    void listen() {
        BroadcastDispatcher.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("TU: Configuration_Refreshed"));
    }

    @Test
    public void scheduledRefreshFromTheStandInStopsAtTheSignatureAndKeepsTheOldConfig() throws Exception {
        BackendServer.start();
        // Makes the server answer for dk-dsc; the finally block removes it again, since the map is
        // static.
        BackendServer.deployments.put("dk-dsc", new String[] {"key", "pkg"});
        try {
            SdkPrefs.putString(context, null, "DeploymentKey", "dk-dsc");
            // A known old config, so the assertions can tell whether a failed refresh touched it.
            config.edit().putString("tut", "{\"old\":1}").commit();
            listen();
            DscUpdateManager manager = new DscUpdateManager(context);
            // No stored expiry: the first check runs at once and refreshes.
            manager.schedulePeriodicUpdate();
            assertTrue(manager.isScheduled());
            Intent result = results.poll(30, TimeUnit.SECONDS);
            manager.cancelSchedule();
            assertFalse(manager.isScheduled());

            // The stand-in signs with its own key, not the embedded certificate's.
            assertTrue(result.getBooleanExtra("SIGNATURE_FAILURE", false));
            assertFalse(result.getBooleanExtra("TU: DOWNLOAD_DSC_SUCCESS", true));
            assertEquals("{\"old\":1}", config.getString("tut", null));
            // A failed refresh records no expiry time.
            assertNull(SdkPrefs.getDefaultString(context, "LastDSCExpiryTime"));

            // A clock outside the validation window fails before the signature: a plain failure.
            Config.getSettings().timeValidationWindow = 0;
            manager.refresh(false);
            result = results.poll(30, TimeUnit.SECONDS);
            assertFalse(result.getBooleanExtra("SIGNATURE_FAILURE", true));
            assertFalse(result.getBooleanExtra("TU: DOWNLOAD_DSC_SUCCESS", true));
            assertEquals("{\"old\":1}", config.getString("tut", null));
            // After the clock failure, reportedStatus[1] is set.
            assertTrue(SdkController.reportedStatus[1]);
        } finally {
            // The window and the server state are put back even when an assertion fails, since
            // both are shared across tests.
            Config.getSettings().timeValidationWindow = 300;
            BackendServer.deployments.remove("dk-dsc");
            BackendServer.stop();
        }
    }

    @Test
    public void verifiedDownloadReplacesTheConfigAndRecordsItsHash() throws Exception {
        final String json = "{\"tut\":{\"tutMaxDailyErrors\":5},\"other\":{}}";
        config.edit().putString("stale", "x").commit();
        listen();
        DscUpdateManager manager = new DscUpdateManager(context);
        // The overridden download skips the network and returns a fixed result holding the JSON,
        // so refresh goes straight on to storing it.
        manager.downloader = new DscUpdateManager.DscDownloader("dk", context) {
            @Override
            public DscUpdateManager.DownloadResult download() {
                return new DscUpdateManager.DownloadResult(false, json, true);
            }
        };
        manager.refresh(true);

        Intent result = results.poll(30, TimeUnit.SECONDS);
        assertTrue(result.getBooleanExtra("TU: DOWNLOAD_DSC_SUCCESS", false));
        assertFalse(result.getBooleanExtra("SIGNATURE_FAILURE", true));
        // The old key is gone, so a success replaces the whole preference file and does not merge
        // into it.
        assertNull(config.getString("stale", null));
        // Each top-level member is stored as its own string entry: "tut" feeds RemoteConfig, which
        // reads 5, and "other" keeps its text "{}".
        assertEquals(5, new RemoteConfig(context).getInt("tutMaxDailyErrors"));
        assertEquals("{}", config.getString("other", null));
        // The SHA-256 hex of the exact downloaded text is kept under dev_config_1.
        assertEquals(app.io.Hashes.sha256Hex(json.getBytes()), SdkPrefs.getDefaultString(context, "dev_config_1"));
        assertTrue(Long.parseLong(config.getString("updateManagerMeta", "0")) > 0);

        // resetMeta writes "0" and does not remove the entry.
        manager.resetMeta();
        assertEquals("0", config.getString("updateManagerMeta", null));
    }
}
