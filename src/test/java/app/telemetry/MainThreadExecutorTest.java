package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainThreadExecutorTest {

    @Test
    public void runsWorkInOrderOnTheGuardedSdkThread() throws Exception {
        final List<String> order = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        MainThreadExecutor.schedule(new Runnable() {
            @Override public void run() { order.add("scheduled"); done.countDown(); }
        }, 200);
        MainThreadExecutor.post(new Runnable() {
            @Override public void run() {
                order.add("posted");
                MainThreadExecutor.execute(new Runnable() {
                    @Override public void run() { order.add("executed inline on " + Thread.currentThread().getName()); }
                });
                order.add("after execute");
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("[posted, executed inline on TUSdkThread, after execute, scheduled]", order.toString());
        assertTrue(MainThreadExecutor.getLooper().getThread().getName().contains("TUSdk"));
        assertSame(CrashHandler.getInstance(), MainThreadExecutor.thread.getUncaughtExceptionHandler());
    }
}
