/*
 * Checks that NetworkQueueExecutor drains RequestQueue on its own thread, named TUNetQ, one task
 * at a time with at least half a second between starts, and that an oversized backlog is dropped.
 * Each task records its name, thread and start time in thread-safe lists, which the test thread
 * reads back. Before each test, logging is turned off, pending executor work and queue runs are
 * allowed to finish, and the queue is cleared, so no other class's task runs first.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.ScheduledTask;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkQueueExecutorTest {
    final List<String> runs = new CopyOnWriteArrayList<>();
    final List<Long> times = new CopyOnWriteArrayList<>();

    private void queue(int count) {
        for (int i = 1; i <= count; i++) {
            final String name = "task" + i;
            ScheduledTask task = new ScheduledTask() {
                @Override public void execute() {
                    runs.add(name + "@" + Thread.currentThread().getName());
                    times.add(System.nanoTime());
                }
            };
            // The queue is a shared list, so the add is done under its monitor.
            synchronized (RequestQueue.queue) {
                RequestQueue.queue.add(new NamedTask(new TaskRunnable(null, task), name));
            }
        }
    }

    /**
     * Polls every 50 ms, up to 5 s, while a task tag is set.
     */
    private static void awaitIdle() throws InterruptedException {
        for (int i = 0; i < 100 && NetworkQueueExecutor.currentTag != null; i++) {
            Thread.sleep(50);
        }
    }

    boolean logging;

    /** A log sink that another class left may still queue its export (_E_LSDK) ahead of these tasks. */
    @Before
    public void quietOtherExports() throws InterruptedException {
        logging = Config.loggingEnabled;
        Config.loggingEnabled = false;
        // A latch task submitted to the executor gives a point to wait for before the queue is
        // cleared.
        CountDownLatch written = new CountDownLatch(1);
        Config.getExecutor().execute(written::countDown);
        written.await(5, TimeUnit.SECONDS);
        awaitIdle();
        RequestQueue.clearQueue();
    }

    @After
    public void restoreLogging() {
        Config.loggingEnabled = logging;
    }

    @Test
    public void runsQueuedTasksOneByOneHalfASecondApartOnTUNetQ() throws Exception {
        queue(2);
        NetworkQueueExecutor.startQueue();
        // A second start while the first run is active must not run the tasks twice.
        NetworkQueueExecutor.startQueue();
        awaitIdle();
        assertEquals("[task1@TUNetQ, task2@TUNetQ]", runs.toString());
        // The two starts are at least 500,000,000 ns apart.
        assertTrue(times.get(1) - times.get(0) >= 500_000_000L);
    }

    @Test
    public void dropsABacklogOfMoreThanSix() throws Exception {
        // Eight queued tasks are more than six: only task1 runs, the rest are discarded, and the
        // queue ends empty.
        queue(8);
        NetworkQueueExecutor.startQueue();
        awaitIdle();
        assertEquals("[task1@TUNetQ]", runs.toString());
        assertEquals(0, RequestQueue.size());
    }
}
