/*
 * Tests the static readers that turn telephony, connectivity and Wi-Fi state into values for test
 * results: connection type, serving and neighbour cells, signal strength, NR details, Wi-Fi and
 * link data, SIM and radio values, change detection and the cell-info callback. Each test fills
 * Robolectric shadows of TelephonyManager and ConnectivityManager before calling the reader. The
 * reader also relies on the shared Config, TelephonyProvider and SdkPrefs statics, which setUp
 * resets. Many assertions expect -32768 or -16384 in place of a reading, and the two stay
 * distinct.
 */
package app.telemetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.InetAddresses;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.provider.Settings;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.constraintlayout.core.NetworkStateSnapshot;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.ConnectionStatus;
import com.tutelatechnologies.sdk.framework.DataRoamingState;
import com.tutelatechnologies.sdk.framework.DisplayNetworkType;
import com.tutelatechnologies.sdk.framework.Generation;
import com.tutelatechnologies.sdk.framework.MeteredState;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NrConnectionState;
import com.tutelatechnologies.sdk.framework.RadioTechnology;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellSignalReaderTest {
    Application app;
    TelephonyManager tm;
    ShadowTelephonyManager telephony;
    ConnectivityManager cm;

    /**
     * Points the shared Config at this test's application and clears the cached provider and SIM
     * manager so they are built again against it. Robolectric gives each test a fresh application,
     * so a cached instance would otherwise hold the old one. Location and phone-state permissions
     * are granted up front for the reader's cell and phone calls.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Config.context = app;
        Config.appContext = app;
        TelephonyProvider.instance = null;
        SdkPrefs.simManager = null;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        tm = app.getSystemService(TelephonyManager.class);
        telephony = shadowOf(tm);
        cm = app.getSystemService(ConnectivityManager.class);
    }

    /**
     * Every identity gets EARFCN 100 and MNC 260; the serving-cell test expects that 100 back as
     * arfcn.
     */
    static CellIdentityLte lteId(int ci, int tac, int pci, String mcc) {
        return CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(tac).setPci(pci).setEarfcn(100)
                .setMcc(mcc).setMnc("260").build();
    }

    /**
     * Every cell gets the same signal: RSSI -70, RSRP -95, RSRQ -50, CQI 20 and timing advance 5.
     * The RSRQ and CQI values are the ones later read back as -32768.
     */
    static CellInfo lte(int ci, int tac, int pci, String mcc, boolean registered, int status) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered).setCellConnectionStatus(status)
                .setCellIdentity(lteId(ci, tac, pci, mcc))
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-95)
                        .setRsrq(-50).setCqi(20).setTimingAdvance(5).build())
                .build();
    }

    /**
     * Installs a connected NetworkInfo of the given type as the active network, together with the
     * roaming flag the connection type depends on.
     */
    void activeNetwork(int type, boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void connectionTypeFollowsTheActiveNetwork() {
        activeNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(NetworkType.WIFI, CellSignalReader.getConnectionType(app));
        activeNetwork(ConnectivityManager.TYPE_MOBILE, true);
        // A mobile network marked as roaming gives MOBILE_ROAMING rather than MOBILE.
        assertEquals(NetworkType.MOBILE_ROAMING, CellSignalReader.getConnectionType(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // NONE needs both conditions set up here: no active network and no phone type.
        assertEquals(NetworkType.NONE, CellSignalReader.getConnectionType(app));
    }

    @Test
    public void servingCellComesFromRegistrationCellScanOrSimSlot() {
        // Three cells: an unregistered one first, then two registered ones with connection
        // statuses 1 and 0.
        List<CellInfo> cells = Arrays.asList(lte(9, 70, 1, "310", false, 0), lte(1234, 77, 10, "310", true, 1),
                lte(5678, 78, 11, "310", true, 0));
        // Single SIM: the first registered cell.
        TestResult single = CellSignalReader.buildConnectionInfo(cells, tm, null, true, "310", "260",
                RadioTechnology.LTE, 0, 1);
        // 1234 is the first registered cell; the unregistered cell 9 in front of it is skipped.
        assertEquals(1234L, single.cellId);
        assertEquals(77, single.areaCode);
        assertEquals(10, single.pci);
        assertEquals(100, single.arfcn);
        assertEquals(Generation._4G, single.networkType);
        // Status 1 of the chosen cell maps to PRIMARY_SERVING; further down, status 0 of cell 5678
        // maps to NONE.
        assertEquals(ConnectionStatus.PRIMARY_SERVING.getValue(), single.connectionStatus);
        // Two SIMs: slot 1 takes the second registered cell, with that cell's own status.
        TestResult second = CellSignalReader.buildConnectionInfo(cells, tm, null, true, "310", "260",
                RadioTechnology.LTE, 1, 2);
        // With two SIMs, slot 1 takes the second registered cell, 5678.
        assertEquals(5678L, second.cellId);
        assertEquals(ConnectionStatus.NONE.getValue(), second.connectionStatus);
        // API 30+: the registered identity wins and the same cell in the list gives its status.
        NetworkRegistrationInfo registration = NetworkRegistrationInfoTestBuilder.newBuilder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS).setTransportType(1)
                .setCellIdentity(lteId(5678, 78, 11, "310")).build();
        // The service state holds a packet-switched registration whose identity is built exactly
        // like list entry 5678, so the two match.
        ServiceState state = ServiceStateBuilder.newBuilder()
                .setNetworkRegistrationInfoList(Collections.singletonList(registration)).build();
        RegistrationState registrationState = new RegistrationState(new NetworkStateSnapshot(state, NrConnectionState.NONE, DisplayNetworkType.NONE,
                RadioTechnology.LTE), app);
        TestResult registered = CellSignalReader.buildConnectionInfo(cells, tm, registrationState, true, "310", "260",
                RadioTechnology.LTE, 0, 1);
        // The registered identity overrides the first-registered rule, even for slot 0, where 1234
        // would otherwise be chosen.
        assertEquals(5678L, registered.cellId);
        assertEquals(78, registered.areaCode);
        // An invalid network MCC leaves the defaults.
        TestResult invalid = CellSignalReader.buildConnectionInfo(cells, tm, null, true, "-32768", "260",
                RadioTechnology.LTE, 0, 1);
        // This -32768 is the untouched default cell id, not the id of any cell in the list.
        assertEquals(-32768L, invalid.cellId);
    }

    @Test
    public void neighbourCellsAreListedAndSerialised() throws Exception {
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Three cells: a serving one, one whose PCI is Integer.MAX_VALUE (the platform's
        // unavailable value), and one built without an MCC.
        List<CellInfo> cells = Arrays.asList(lte(1234, 77, 10, "310", true, 1),
                lte(5678, 78, Integer.MAX_VALUE, "310", false, 0), lte(42, 79, 12, null, false, 0));
        // getCellInfoList works on the list it is given, while getCellInfosJson below takes its
        // cells from the shadow's callback list.
        List records = CellSignalReader.getCellInfoList(app, RadioTechnology.LTE, tm, cells);
        // The cell without an MCC is filtered; an unavailable PCI is invalid.
        assertEquals(2, records.size());
        assertEquals(-32768, ((CellRecord) records.get(1)).pci);
        // The callback list must be in place before getCellInfosJson runs, or it has no cells to
        // serialise.
        telephony.setCallbackCellInfos(cells);
        JSONArray json = new JSONArray(CellSignalReader.getCellInfosJson(app));
        assertEquals(2, json.length());
        // The first object is serving cell 1234: its RSRP of -95 passes through, while its RSRQ of
        // -50 comes back as -32768, as in the signal test below.
        assertEquals(1234, json.getJSONObject(0).getInt("cellId"));
        assertEquals(-95, json.getJSONObject(0).getInt("rsrp"));
        assertEquals(-32768, json.getJSONObject(0).getInt("rsrq"));
    }

    @Test
    public void servingSignalIsRangeChecked() {
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        List<CellInfo> cells = Arrays.asList(lte(9, 70, 1, "310", true, 0), lte(1234, 77, 10, "310", true, 1));
        // Both cells are registered; serving id 1234 and area code 77 select the second one, so
        // here the first registered cell does not win.
        SignalValues sv = CellSignalReader.getSignalStrengthInfo(app, NetworkType.MOBILE, RadioTechnology.LTE, tm,
                cells, null, 0L, 1234L, 77);
        assertEquals(-95, sv.rsrp);
        assertEquals(-70, sv.rssi);
        assertEquals(5, sv.timingAdvance);
        // RSRQ -50 and CQI 20 fall outside what the reader accepts and are replaced by -32768,
        // while RSRP, RSSI and timing advance pass through unchanged.
        assertEquals(-32768, sv.rsrq);
        assertEquals(-32768, sv.cqi);
        // No serving cell id: nothing is collected.
        assertEquals(-16384, CellSignalReader.getSignalStrengthInfo(app, NetworkType.MOBILE, RadioTechnology.LTE, tm,
                cells, null, 0L, -32768L, 77).rsrp);
    }

    @Test
    public void nrLegDetailsComeFromTheNrCellWhileNsaIsConnected() {
        Config.generation = Generation._4G;
        // The NR cell is unregistered, so only the connected NSA state, not registration, can lead
        // the reader to it.
        CellInfo nr = CellInfoNrBuilder.newBuilder().setRegistered(false).setCellIdentity(
                CellIdentityNrBuilder.newBuilder().setNci(5000L).setTac(300).setPci(20).setNrarfcn(630000)
                        .setMcc("310").setMnc("260").build()).build();
        List<CellInfo> cells = Arrays.asList(lte(1234, 77, 10, "310", true, 1), nr);
        RegistrationState connected = new RegistrationState(new NetworkStateSnapshot(new ServiceState(), NrConnectionState.CONNECTED,
                DisplayNetworkType.NR_NSA, RadioTechnology.LTE), app);
        NrCellDetails details = CellSignalReader.getNrCellDetails(cells, connected);
        // The identity values come straight from the NR cell: NCI 5000, TAC 300, PCI 20 and MCC
        // 310.
        assertEquals(5000L, details.nci);
        assertEquals(300, details.tac);
        assertEquals(20, details.pci);
        assertEquals("310", details.mcc);
        RegistrationState lteOnly = new RegistrationState(new NetworkStateSnapshot(new ServiceState(), NrConnectionState.NONE,
                DisplayNetworkType.NONE, RadioTechnology.LTE), app);
        // With NR not connected, the same cells give -16384 for the NCI.
        assertEquals(-16384L, CellSignalReader.getNrCellDetails(cells, lteOnly).nci);
    }

    @Test
    public void wifiAndLinkValues() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        // A BSSID alone is not enough: with no active Wi-Fi network the reader returns -16384.
        assertEquals("-16384", CellSignalReader.getWifiBssid(app, info));
        activeNetwork(ConnectivityManager.TYPE_WIFI, false);
        assertEquals("aa:bb:cc:dd:ee:ff", CellSignalReader.getWifiBssid(app, info));
        shadowOf(info).setBSSID("02:00:00:00:00:00");
        // The address 02:00:00:00:00:00 is not passed through; it comes back as -32768.
        assertEquals("-32768", CellSignalReader.getWifiBssid(app, info));

        // caps stays registered for the active network, and the later addCapability calls change
        // results without registering it again, so the reader sees this same object.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Wi-Fi without the NOT_METERED capability counts as metered.
        assertEquals(MeteredState.METERED.getValue(), CellSignalReader.getMeteredState(app, NetworkType.WIFI));
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        assertEquals(MeteredState.NOT_METERED.getValue(), CellSignalReader.getMeteredState(app, NetworkType.WIFI));
        // Bandwidths and DNS servers of the network whose transport fits; none fits mobile.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        caps.setLinkDownstreamBandwidthKbps(50000);
        caps.setLinkUpstreamBandwidthKbps(10000);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddresses.parseNumericAddress("192.0.2.53"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        // Down and up link bandwidths come back in that order, and the DNS list comes back as a
        // JSON array of address strings.
        assertArrayEquals(new int[]{50000, 10000}, CellSignalReader.getLinkBandwidths(app, NetworkType.WIFI));
        assertEquals("[\"192.0.2.53\"]", CellSignalReader.getDnsServers(app, NetworkType.WIFI));
        assertArrayEquals(new int[]{-16384, -16384}, CellSignalReader.getLinkBandwidths(app, NetworkType.MOBILE));

        // Information elements of a scan result, capped to the configured byte count.
        Config.getInstance().maxInfoElementBytes = 2;
        ScanResult scan = new ScanResult();
        scan.informationElements = new ScanResult.InformationElement[]{
                new ScanResult.InformationElement(221, 0, new byte[]{1, 2, 3})};
        // Element id 221 and extension 0 come first; the limit of 2 cuts the element's three bytes
        // down to the first two before they are encoded.
        assertEquals("[[221,0,AQI=]]", CellSignalReader.getWifiInfoElements(scan));
        Config.getInstance().maxInfoElementBytes = 0;
    }

    @Test
    public void simAndRadioValues() {
        // The SIM is ready here; the absent state set at the end turns the same SIM values into
        // -16384.
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("310260");
        telephony.setSimOperatorName("Carrier");
        telephony.setGroupIdLevel1("gid");
        // The SIM operator 310260 is split after its third digit into MCC 310 and MNC 260.
        assertArrayEquals(new String[]{"310", "260"}, CellSignalReader.getSimMccMnc(app, tm));
        assertEquals("Carrier", CellSignalReader.getSimOperatorName(tm));
        assertEquals("gid", CellSignalReader.getGroupIdLevel1(tm, true));
        telephony.setSimCarrierId(1862);
        assertEquals(1862, CellSignalReader.getSimCarrierId(tm, false, 28));
        telephony.setDataEnabled(true);
        tm.setDataRoamingEnabled(false);
        // Data on with roaming off gives DATA_ON_ROAMING_OFF.
        assertEquals(DataRoamingState.DATA_ON_ROAMING_OFF.getValue(), CellSignalReader.getDataRoamingState(app));
        // The provider starts listening before the call state changes, so the ringing state
        // reaches it; it is read back as 1.
        TelephonyProvider.getInstance().startListening();
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(1, CellSignalReader.getCallState(app));
        assertEquals(2, CellSignalReader.getCellInfoCount(Arrays.asList(1, 2), true));
        // A list gives its size, and null gives -32768.
        assertEquals(-32768, CellSignalReader.getCellInfoCount(null, true));
        Settings.Global.putInt(app.getContentResolver(), "airplane_mode_on", 1);
        // Airplane mode switched on in global settings is reported as 2.
        assertEquals(2, CellSignalReader.getAirplaneModeState(app));
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // An absent SIM yields -16384 even though the shadow still holds the operator and name set
        // above.
        assertArrayEquals(new String[]{"-16384", "-16384"}, CellSignalReader.getSimMccMnc(app, tm));
        assertEquals("-16384", CellSignalReader.getSimOperatorName(tm));
        assertEquals(-16384, CellSignalReader.getSimCarrierId(tm, false, 28));
    }

    @Test
    public void unchangedConnectionIsRecognised() {
        // The current connection is read from the network type, the operator and the single
        // callback cell set here.
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setNetworkOperator("310260");
        telephony.setCallbackCellInfos(Collections.singletonList(lte(1234, 77, 10, "310", true, 1)));
        // The metered value is taken from the reader itself, so that field always matches and only
        // the cell fields decide the result.
        String metered = String.valueOf(CellSignalReader.getMeteredState(app, NetworkType.MOBILE));
        assertTrue(CellSignalReader.isCurrentConnectionUnchanged(app, NetworkType.MOBILE, "1234", "77", "13", "10",
                "-32768", "-32768", "-32768", "100", "-32768", "-16384", metered));
        // Changing just the cell id from 1234 to 1235 makes the connection count as changed.
        assertFalse(CellSignalReader.isCurrentConnectionUnchanged(app, NetworkType.MOBILE, "1235", "77", "13", "10",
                "-32768", "-32768", "-32768", "100", "-32768", "-16384", metered));
    }

    @Test
    public void freshCellInfoArrivesOrTimesOut() {
        // No answer within a second: null.
        long start = System.currentTimeMillis();
        // No callback cells are set yet, so the request waits and then gives null; this test
        // therefore takes at least a second.
        assertNull(CellInfoFuture.getCellInfos(tm));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        List<CellInfo> cells = Collections.singletonList(lte(1, 2, 3, "310", true, 1));
        shadowOf(tm).setCallbackCellInfos(cells);
        // Once the shadow has callback cells, the same call returns that very list.
        assertEquals(cells, CellInfoFuture.getCellInfos(tm));
    }
}
