package app.telemetry;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared static state. LinkedList is not synchronized, so concurrent users of queue must lock
 * around it.
 */
public class RequestQueue {
    public static AtomicBoolean enabled = new AtomicBoolean(true);
    public static final LinkedList<NamedTask> queue = new LinkedList<>();

    public static int size() {
        synchronized (queue) {
            return queue.size();
        }
    }

    /** The next task, or null when the queue is empty. */
    public static NamedTask pop() {
        synchronized (queue) {
            return queue.poll();
        }
    }

    public static void clearQueue() {
        synchronized (queue) {
            queue.clear();
        }
    }

    /** True on the queue's own thread, whose running task still holds the current tag. */
    public static boolean isVerifyTag() {
        return "TUNetQ".equals(Thread.currentThread().getName());
    }

    /** Queues a task after the others and starts the queue. */
    public static void enqueue(Runnable runnable, String name) {
        synchronized (queue) {
            queue.add(new NamedTask(runnable, name));
        }
        NetworkQueueExecutor.startQueue();
    }

    /** Queues a task ahead of the others and starts the queue. */
    public static void pushFirst(Runnable runnable, String name) {
        synchronized (queue) {
            queue.addFirst(new NamedTask(runnable, name));
        }
        NetworkQueueExecutor.startQueue();
    }
}
