/*
 * Checks the singleton telephony provider under Robolectric: which implementation it picks, how it
 * reads signal, call and display state from the shadowed TelephonyManager, and how listening,
 * refresh and release change what it reports. setUp resets the static Config contexts and
 * TelephonyProvider.instance before each test, so every getInstance call builds a fresh provider
 * for the current Application. Each test then drives the ShadowTelephonyManager and reads the
 * results back through the provider and through static fields of CollectionScheduler and
 * ConnectivityMonitor. Because those fields are static, each assertion depends on the values the
 * test sets just before it acts.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.CollectionScheduler;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.DisplayNetworkType;
import com.tutelatechnologies.sdk.framework.NetworkType;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.NrConnectionState;
import com.tutelatechnologies.sdk.framework.RadioTechnology;
import com.tutelatechnologies.sdk.framework.SdkController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class TelephonyProviderTest {
    Application app;
    ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both context fields are static; clearing instance is what makes getInstance build a new
        // provider instead of keeping one bound to an earlier test's Application.
        Config.context = app;
        Config.appContext = app;
        TelephonyProvider.instance = null;
        // Both permissions are granted by default; the cell-location test then denies fine
        // location to show that registration waits for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // The shadow of the app's own TelephonyManager lets each test push signal, call, service
        // and display state, which the provider then reads.
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
    }

    @Test
    public void providerIsChosenOnceAndAnswersFromTheDevice() throws Exception {
        TelephonyProvider provider = TelephonyProvider.getInstance();
        // On this runtime the provider is a TelephonyMonitor, and a second getInstance call
        // returns the same object instead of choosing again.
        assertTrue(provider instanceof TelephonyMonitor);
        assertSame(provider, TelephonyProvider.getInstance());
        assertSame(app.getSystemService(TelephonyManager.class), provider.getTelephonyManager());
        SignalStrength strength = SignalStrengthBuilder.newBuilder().build();
        telephony.setSignalStrength(strength);
        // getSignalStrength hands back the exact object that was set on the shadow.
        assertSame(strength, provider.getSignalStrength(0L));
        // A new subscription drops the cached manager once; the same id again changes nothing.
        TelephonyManager forSubscription = new TelephonyManager(app, 3);
        telephony.setTelephonyManagerForSubscriptionId(3, forSubscription);
        assertTrue(provider.hasSignalFor(3));
        // The manager returned after the drop is the one registered for subscription 3 on the
        // shadow, not the app's default manager.
        assertSame(forSubscription, provider.getTelephonyManager());
        assertFalse(provider.hasSignalFor(3));
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // No listener has been started here, and getSignalLevel gives -16384; the next test gets
        // the off-hook call state back only after startListening.
        assertEquals(-16384, provider.getSignalLevel());
    }

    @Test
    public void listenersReportDisplayInfoAndHandOnNetworkChanges() {
        TelephonyProvider provider = TelephonyProvider.getInstance();
        // startListening registers the provider's callbacks on the shadow, so the call-state,
        // display-info and service-state changes below reach it.
        provider.startListening();
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, provider.getSignalLevel());

        // LTE with an NR NSA override while on mobile: 5G NSA is reported.
        Config.networkType = NetworkType.MOBILE;
        telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
        assertEquals(DisplayNetworkType.NR_NSA, provider.getDeviceState());
        // The NR state shows both in the provider's snapshot and in
        // CollectionScheduler.lastDisplayInfo, whose networkInfo keeps the underlying LTE radio,
        // so one display update feeds both.
        assertEquals(NrConnectionState.CONNECTED, provider.getNetworkStateSnapshot().nrState);
        assertEquals(NrConnectionState.CONNECTED, CollectionScheduler.lastDisplayInfo.nrState);
        assertEquals(RadioTechnology.LTE, CollectionScheduler.lastDisplayInfo.networkInfo);

        // A service-state change is handed to the network-change handling only when the
        // connection type (here Wi-Fi) differs from the last one.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Resetting to UNKNOWN lets the test see whether the service-state callback ran the
        // network-change handling, which sets this field from the active Wi-Fi network.
        ConnectivityMonitor.networkType = NetworkType.UNKNOWN;
        Config.networkType = NetworkType.WIFI;
        telephony.setServiceState(new ServiceState());
        // Config already says WIFI, the same as the active network, so nothing is handed on and
        // the monitor stays UNKNOWN.
        assertEquals(NetworkType.UNKNOWN, ConnectivityMonitor.networkType);
        Config.networkType = NetworkType.MOBILE;
        telephony.setServiceState(new ServiceState());
        // Config says MOBILE while Wi-Fi is active, so the change is handed on and the monitor
        // picks up WIFI.
        assertEquals(NetworkType.WIFI, ConnectivityMonitor.networkType);

        // After stopListening, the display info with no override below does not reach the
        // provider, so it still reports NR NSA.
        provider.stopListening();
        telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE));
        assertEquals(DisplayNetworkType.NR_NSA, provider.getDeviceState());
        // release clears the stored state: the device state falls back to UNKNOWN and the
        // snapshot's NR state to NOT_PERFORMED.
        provider.release();
        assertEquals(DisplayNetworkType.UNKNOWN, provider.getDeviceState());
        assertEquals(NrConnectionState.NOT_PERFORMED, provider.getNetworkStateSnapshot().nrState);
    }

    @Test
    public void refreshRegistersCellLocationOnceLocationIsGranted() {
        // Fine location is denied before the provider is built, so startListening registers only
        // the display-info callback and the cell-location flag stays false.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyProvider provider = TelephonyProvider.getInstance();
        provider.startListening();
        assertFalse(NetworkUtils.cellLocationRegistered);
        assertTrue(telephony.getLastTelephonyCallback() instanceof TelephonyMonitor.DisplayInfoCallback);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // refresh checks the permission again; now that it is granted, it registers the
        // cell-location callback, which becomes the shadow's last registered callback.
        provider.refresh();
        assertTrue(telephony.getLastTelephonyCallback() instanceof TelephonyMonitor.CellLocationCallback);
    }

    @Test
    public void theSdkStartListensAndItsStopReleases() {
        // sdkRunning is static and is cleared so this start begins from a stopped SDK.
        NetworkUtils.sdkRunning = false;
        SdkController.start(app);
        Config.networkType = NetworkType.MOBILE;
        telephony.setTelephonyDisplayInfo(ShadowTelephonyManager.createTelephonyDisplayInfo(
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA));
        // The NR NSA reading shows that SdkController.start made the provider listen without the
        // test calling startListening.
        assertEquals(DisplayNetworkType.NR_NSA, TelephonyProvider.getInstance().getDeviceState());
        SdkController.stopSdk(false, false, false, false);
        // UNKNOWN after stopSdk shows the stop released the provider's stored state.
        assertEquals(DisplayNetworkType.UNKNOWN, TelephonyProvider.getInstance().getDeviceState());
    }
}
