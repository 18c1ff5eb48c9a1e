/*
 * Checks two dispatcher instances, the shared one and one bound to the main looper. Each keeps its
 * own receivers, sendBroadcast reports whether any receiver matched, and delivery runs on that
 * instance's thread.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastDispatcherTest {

    @Test
    public void deliversMatchingIntentsOnTheSdkThreadAndTheLooperInstanceSeparately() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The receiver runs on another thread, so results go into a thread-safe list, and the
        // latch tells the test when the first delivery has happened.
        final List<String> got = new CopyOnWriteArrayList<>();
        final CountDownLatch delivered = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                got.add(i.getAction() + "@" + Thread.currentThread().getName());
                delivered.countDown();
            }
        };
        BroadcastDispatcher sdk = BroadcastDispatcher.getInstance(app);
        BroadcastDispatcher main = BroadcastDispatcher.getInstanceForLooper(app, Looper.getMainLooper());
        assertNotSame(sdk, main);

        sdk.registerReceiver(receiver, new IntentFilter("tusdk_14"));
        // False when nothing matches: for an action no receiver listens to, and on the main
        // instance, which does not see the first instance's registrations.
        assertFalse(sdk.sendBroadcast(new Intent("tusdk_6")));
        assertFalse(main.sendBroadcast(new Intent("tusdk_14")));
        assertTrue(sdk.sendBroadcast(new Intent("tusdk_14")));
        assertTrue(delivered.await(5, TimeUnit.SECONDS));
        // The broadcast reached the receiver on the thread named TUSdkThread, not on the test
        // thread.
        assertEquals("tusdk_14@TUSdkThread", got.get(0));

        main.registerReceiver(receiver, new IntentFilter("SdkDeploymentKeyBroadcast"));
        assertTrue(main.sendBroadcast(new Intent("SdkDeploymentKeyBroadcast")));
        // Delivery through the main-looper instance is posted to that looper and runs only when
        // the test idles it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SdkDeploymentKeyBroadcast@" + Looper.getMainLooper().getThread().getName(), got.get(1));

        sdk.unregisterReceiver(receiver);
        // After unregistering, the same action no longer matches anything.
        assertFalse(sdk.sendBroadcast(new Intent("tusdk_14")));
    }
}
