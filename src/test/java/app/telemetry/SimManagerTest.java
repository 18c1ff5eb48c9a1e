/*
 * Builds a two-slot phone in Robolectric's telephony shadows and checks SimManager, which
 * SdkPrefs.getSimManager builds once and caches. The manager should report one entry per slot with
 * a role mask, pick the data SIM as current, and report no SIM after a refresh without a
 * TelephonyManager. Static singletons are cleared first, so the manager is built against this
 * test's shadows.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.tutelatechnologies.sdk.framework.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SimManagerTest {

    /**
     * Builds a subscription with MCC 310 and the given MNC. The carrier name, display name and ICC
     * id end with the slot number, so each row can be told apart in the summary.
     */
    static SubscriptionInfo sub(int id, int slot, String mnc) {
        return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot)
                .setMcc("310").setMnc(mnc).setCarrierName("Carrier" + slot).setDisplayName("SIM" + slot)
                .setIccId("8901" + slot).buildSubscriptionInfo();
    }

    @Test
    public void oneEntryPerSlotWithRolesAndTheDataSimAsCurrent() {
        Application app = RuntimeEnvironment.getApplication();
        // Config.context is set, and the cached provider and manager are cleared, so that
        // getSimManager builds a fresh SimManager from these shadows.
        Config.context = app;
        TelephonyProvider.instance = null;
        SdkPrefs.simManager = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // A GSM phone with two modems and both SIMs ready gives two valid slots.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        telephony.setActiveModemCount(2);
        telephony.setSimState(0, TelephonyManager.SIM_STATE_READY);
        telephony.setSimState(1, TelephonyManager.SIM_STATE_READY);
        // Subscription 11 sits in slot 0 with MNC 260, and subscription 12 sits in slot 1 with MNC
        // 410.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sub(11, 0, "260"),
                sub(12, 1, "410"));
        // Data goes to 12 and voice and SMS to 11, which give the role masks 4 and 3 checked
        // below.
        ShadowSubscriptionManager.setActiveDataSubscriptionId(12);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(12);
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(11);
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(11);

        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Both ids map to the one shadowed TelephonyManager, so per-subscription lookups see the
        // state set above.
        telephony.setTelephonyManagerForSubscriptionId(11, tm);
        telephony.setTelephonyManagerForSubscriptionId(12, tm);
        SimManager sims = SdkPrefs.getSimManager(app);
        // The second call returns the cached instance rather than building a new one.
        assertSame(sims, SdkPrefs.getSimManager(app));
        assertEquals(2, sims.phoneCount);
        assertEquals(2, sims.validSimCount);
        // The data SIM (slot 1) is current with the data role; slot 0 holds voice and SMS.
        assertEquals(12, sims.currentSim.subscriptionId);
        assertEquals(1, sims.currentSim.slotIndex);
        // The current SIM's rank of 4 equals the data role bit. Its operator code joins MCC and
        // MNC: "310" plus "410" gives "310410".
        assertEquals(4, sims.currentSim.rank);
        assertEquals("310410", sims.currentSim.operatorCode);
        assertEquals("410", sims.currentSim.mnc);
        // One row per slot, ending with the role mask: voice and SMS (3), data (4).
        assertTrue(sims.simSummary, sims.simSummary.startsWith("[[0,Carrier0,310260,"));
        assertTrue(sims.simSummary, sims.simSummary.contains(",3],[1,Carrier1,310410,"));
        assertTrue(sims.simSummary, sims.simSummary.endsWith(",4]]"));

        // A refresh (ConnectivityMonitor's setTelephonyManager) without telephony reports no SIM.
        sims.refreshSimInfo(null);
        // With no telephony, validSimCount drops to 0 and phoneCount takes the marker -32768.
        assertEquals(0, sims.validSimCount);
        assertEquals(-32768, sims.phoneCount);
    }
}
