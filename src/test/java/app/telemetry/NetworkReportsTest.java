/*
 * Exercises the network reporting path under Robolectric: connection snapshots built from shadowed
 * Wi-Fi and telephony state, ConnectivityMonitor's change detection and broadcasts, the Wi-Fi
 * connection timing carried in those broadcasts, scan-result posting and location updates. A
 * listener collects events posted through EventDispatcher, and record() collects intents sent
 * through BroadcastDispatcher; broadcasts arrive only after idleDispatcher runs the dispatcher's
 * looper. setUp clears the cached singletons and monitor state, so each test rebuilds them against
 * its own application and shadows, and it grants the location and phone permissions most paths
 * need.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.BundleEvent;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.EventDispatcher;
import com.tutelatechnologies.sdk.framework.ForegroundState;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.SdkController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkReportsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();
    /**
     * Collects every event posted while a test runs, in order.
     */
    private final EventDispatcher.Listener listener = events::add;

    @Before
    public void setUp() {
        Config.context = app;
        Config.appContext = app;
        // With the cached instances set to null, they are created again from this test's
        // application.
        BroadcastDispatcher.mainInstance = null;
        WifiHelper.instance = null;
        TelephonyProvider.instance = null;
        SdkPrefs.simManager = null;
        ConnectivityMonitor.networkType = NetworkType.UNKNOWN;
        ConnectivityMonitor.resetFlags();
        GoogleLocationService.lastLocation = null;
        // Clears the last fix and rounded coordinates so nothing carries over from an earlier
        // test.
        GoogleLocationService.lastRoundedLat = GoogleLocationService.lastRoundedLng = -16384;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        EventDispatcher.addListener(listener);
    }

    @After
    public void tearDown() {
        EventDispatcher.removeListener(listener);
        // The scan test turns this flag on; it is cleared here for the next test.
        NetworkUtils.sdkRunning = false;
    }

    @Test
    public void snapshotsCopyWifiAndCellValuesIntoTheReport() {
        connectWifi("aa:bb:cc:00:00:01", "home", 2412);
        ConnectionReport wifi = new ConnectionReport(new WifiConnectionInfo(app, 1000L, NetworkType.WIFI));
        // The Wi-Fi report carries the BSSID in carrier, the SSID in operatorName and the
        // frequency 2412 in latency.
        assertEquals(NetworkType.WIFI, wifi.state);
        assertEquals("aa:bb:cc:00:00:01", wifi.carrier);
        assertEquals("home", wifi.operatorName);
        assertEquals(2412, wifi.latency);

        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperator("310260");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Of the two LTE cells, only the second is registered, and its values win: ci 2222 goes to
        // endTime, tac 9 to signalLevel, and serverAddress gets 310, the MCC of both the operator
        // and the cell.
        shadowOf(tm).setCallbackCellInfos(Arrays.asList(lteCell(false, 1111, 7), lteCell(true, 2222, 9)));
        ConnectionReport cell = new ConnectionReport(new CellConnectionInfo(app, 2000L, NetworkType.MOBILE));
        assertEquals(2222L, cell.endTime);
        assertEquals(9, cell.signalLevel);
        assertEquals("310", cell.serverAddress);

        // Without location permission the cell is not read.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ConnectionReport blind = new ConnectionReport(new CellConnectionInfo(app, 3000L, NetworkType.MOBILE));
        // endTime keeps -32768 when the cell is not read.
        assertEquals(-32768L, blind.endTime);
    }

    @Test
    public void changesAreBroadcastOnceAndQueueTheDetailsReporter() throws Exception {
        // tusdk_7 is the action the network-change broadcasts use.
        List<Intent> sent = record("tusdk_7");
        GoogleLocationService.updateLocation(fix(45.5, -73.6));
        connectWifi("aa:bb:cc:00:00:01", "home", 2412);
        ConnectionReport first = ConnectivityMonitor.createNetworkSnapshot(app, System.currentTimeMillis(), NetworkType.WIFI);
        ConnectivityMonitor.handleNetworkState(app, first);
        // The same snapshot handed over twice produces only one broadcast.
        ConnectivityMonitor.handleNetworkState(app, first);
        // A different BSSID and SSID count as a change, which gives the second broadcast.
        connectWifi("aa:bb:cc:00:00:02", "work", 5180);
        ConnectivityMonitor.handleNetworkState(app,
                ConnectivityMonitor.createNetworkSnapshot(app, System.currentTimeMillis(), NetworkType.WIFI));
        // Runs the dispatcher's pending messages so the broadcasts reach the receiver.
        idleDispatcher();
        assertEquals(2, sent.size());
        // tusdk_20 carries the BSSID and tusdk_28 the SSID.
        assertEquals("aa:bb:cc:00:00:01", sent.get(0).getStringExtra("tusdk_20"));
        assertEquals("work", sent.get(1).getStringExtra("tusdk_28"));

        // One reporter ran on the network queue: the second network is within the interval.
        for (int i = 0; i < 150 && ConnDetailsReporter.getLastReportTime(app, true) == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(first.startTime, ConnDetailsReporter.getLastReportTime(app, true));
        BundleEvent details = (BundleEvent) events.get(0);
        assertEquals("aa:bb:cc:00:00:01", details.bundle.getString("wifiAddress"));
        assertEquals(1, events.size());
    }

    @Test
    public void wifiConnectionTimingTravelsInTheReport() throws Exception {
        List<Intent> sent = record("tusdk_7");
        connectWifi("aa:bb:cc:00:00:01", "home", 2412);
        // With MOBILE as the previous network type, the Wi-Fi connection counts as a change.
        ConnectivityMonitor.networkType = NetworkType.MOBILE;
        BroadcastReceiver receiver = ConnectivityMonitor.receiver;
        // The supplicant and Wi-Fi state intents come in the order of a real connect, and the 5 ms
        // sleeps between them set a floor for the measured times.
        receiver.onReceive(app, supplicant(SupplicantState.ASSOCIATED));
        receiver.onReceive(app, supplicant(SupplicantState.FOUR_WAY_HANDSHAKE));
        Thread.sleep(5);
        receiver.onReceive(app, wifiState(NetworkInfo.State.CONNECTING));
        receiver.onReceive(app, supplicant(SupplicantState.COMPLETED));
        Thread.sleep(5);
        receiver.onReceive(app, wifiState(NetworkInfo.State.CONNECTED));
        idleDispatcher();
        assertEquals(1, sent.size());
        // Both timing extras are at least the 5 ms slept during the connect.
        assertTrue(sent.get(0).getLongExtra("tusdk_16", -1) >= 5);
        assertTrue(sent.get(0).getLongExtra("tusdk_21", -1) >= 5);
    }

    @Test
    public void scanResultsArePostedStrongestFirstAndThrottled() {
        // Marked running for this test; tearDown clears it.
        NetworkUtils.sdkRunning = true;
        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(true);
        WifiScanReceiver receiver = new WifiScanReceiver(0);
        Intent scan = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra("resultsUpdated", true);
        shadowOf(wm).setScanResults(Collections.<ScanResult>emptyList());
        receiver.onReceive(app, scan);
        // An empty scan posts nothing.
        assertEquals(0, events.size());

        shadowOf(wm).setScanResults(new ArrayList<>(Arrays.asList(scanResult("cafe", -70), scanResult("home", -50))));
        GoogleLocationService.updateLocation(fix(45.5, -73.6));
        // With the last receive time at zero, the first of the next two calls gets through; the
        // second is throttled, so only one event is posted.
        receiver.lastReceiveTime = 0;
        receiver.onReceive(app, scan);
        receiver.onReceive(app, scan);
        assertEquals(1, events.size());
        Bundle posted = ((BundleEvent) events.get(0)).bundle;
        ArrayList<ScanResult> results = posted.getParcelableArrayList("tusdk_41");
        // Sorted by level: -50 comes before -70.
        assertEquals("home", results.get(0).SSID);
        assertEquals("cafe", results.get(1).SSID);
        // tusdk_42 holds the location summary, starting with the last fix's latitude and
        // longitude.
        assertTrue(posted.getString("tusdk_42").startsWith("[45.5,-73.6,"));
    }

    @Test
    public void fixesUpdateTheLastLocationAndFireTheLocationTrigger() {
        // The platform's location manager, written out in full because the app has its own
        // LocationManager class.
        android.location.LocationManager system = app.getSystemService(android.location.LocationManager.class);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        ForegroundTracker.state = ForegroundState.FOREGROUND.getValue();
        // Counts the events fired earlier, so only the new ones are compared.
        int fired = SdkController.events.size();
        LocationManager.connectLocationServices(false);
        LocationManager.receiverDeadline = 0;
        // The first fix; 61 s of main-looper time pass before the second.
        shadowOf(system).simulateLocation(fix(45.123456, -73.5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(system).simulateLocation(fix(46.0, -74.0));
        shadowOf(Looper.getMainLooper()).idle();
        idleDispatcher();
        // The second fix becomes the last location: latitude 46.0, and a summary of latitude,
        // longitude, altitude 120, accuracy 8 and -32768 in the last slot.
        assertEquals(46.0, GoogleLocationService.lastRoundedLat, 0);
        assertEquals("[46.0,-74.0,120.0,8.0,-32768.0]", LocationManager.summary());
        // Each of the two fixes fired one trigger.
        assertEquals(2, SdkController.events.size() - fired);

        LocationManager.stopLocationServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        shadowOf(system).simulateLocation(fix(47.0, -75.0));
        shadowOf(Looper.getMainLooper()).idle();
        // After stopping, a further fix changes nothing, and the latitude stays 46.0.
        assertEquals(46.0, GoogleLocationService.lastRoundedLat, 0);
        // The first new event is the location-change trigger.
        assertTrue(SdkController.events.get(fired).startsWith("LocationChange@"));
    }

    /**
     * Makes Wi-Fi the active, connected network and sets the BSSID, SSID and frequency that the
     * Wi-Fi readers return.
     */
    private void connectWifi(String bssid, String ssid, int frequency) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /**
     * Builds an LTE cell with PCI 3, MCC 310, MNC 260 and RSRP -95 fixed; only the registration,
     * cell id and tracking area code vary.
     */
    private static CellInfo lteCell(boolean registered, int ci, int tac) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(tac).setPci(3)
                        .setMcc("310").setMnc("260").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
                .build();
    }

    private static ScanResult scanResult(String ssid, int level) {
        // The BSSID ends in the level's tens digit: -70 gives ...:07 and -50 gives ...:05, so each
        // network has its own.
        return ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0" + (-level / 10), "[ESS]", level, 2412);
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(120.0);
        location.setAccuracy(8f);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set to the present moment.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private Intent supplicant(SupplicantState state) {
        // The cast picks putExtra's Parcelable overload; SupplicantState, as an enum, is also
        // Serializable, so without the cast the call is ambiguous.
        return new Intent("android.net.wifi.supplicant.STATE_CHANGE").putExtra("newState", (android.os.Parcelable) state);
    }

    private Intent wifiState(NetworkInfo.State state) {
        // A Wi-Fi NetworkInfo in the given state, carried the way the Wi-Fi state-change broadcast
        // carries it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo", info);
    }

    private List<Intent> record(String action) {
        // The returned list fills as the dispatcher delivers matching intents, which happens when
        // its looper is run.
        final List<Intent> sent = new ArrayList<>();
        BroadcastDispatcher.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(action));
        return sent;
    }

    private void idleDispatcher() {
        // Runs every message already queued on the dispatcher's handler looper, which delivers the
        // broadcasts sent so far.
        shadowOf(BroadcastDispatcher.getInstance(app).handler.getLooper()).idle();
    }
}
