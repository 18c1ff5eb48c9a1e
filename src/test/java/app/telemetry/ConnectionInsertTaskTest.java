/*
 * Drives two network reports through the connection receiver that SdkController registers. Each
 * report must become a stored record, the second must close connection 1 and open connection 2,
 * and Config must end with the last network type.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DbStats;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.SdkController;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionInsertTaskTest {

    @Test
    public void networkReportsBecomeConnectionRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Config.context = app;
        // Database handles and the event list are static and outlive a test, so they are reset
        // before anything is counted.
        DatabaseRecovery.resetDatabaseHandles();
        SdkController.events.clear();
        SdkController.registerConnectionReceiver(app);

        ConnectivityMonitor.sendNetworkIntent(app, new ConnectionReport(new ConnectionSnapshot(1000L, NetworkType.ETHERNET, true)));
        ConnectivityMonitor.sendNetworkIntent(app, new ConnectionReport(new ConnectionSnapshot(2000L, NetworkType.NONE, true)));
        // The reports are handled on MainThreadExecutor's looper, so nothing is recorded until
        // that looper is idled.
        shadowOf(MainThreadExecutor.getLooper()).idle();
        // Unregistering keeps this receiver from handling broadcasts sent by later tests.
        BroadcastDispatcher.getInstance(app).unregisterReceiver(SdkController.connectionReceiver);

        assertEquals(2, DbStats.countRecords(Config.getDatabase()));
        assertEquals(2, Config.connectionId);
        assertEquals(NetworkType.NONE, Config.networkType);
        // Both events carry the second report's time, 2000, with the ids of the ending connection
        // and the new one.
        assertEquals(Arrays.asList("ConnectionEnd@2000#1", "ConnectionChange@2000#2"), SdkController.events);
    }
}
