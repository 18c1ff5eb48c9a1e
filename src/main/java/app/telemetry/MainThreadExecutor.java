/*
 * Runs SDK work on one background HandlerThread. Every entry point calls start() first, so a
 * thread that has died is replaced before work is posted, and handler always belongs to the live
 * thread.
 */
package app.telemetry;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The SDK's own thread ("TUSdkThread") and its handler, started when the class is first used;
 * start() restarts the thread when it has ended. CrashHandler guards it.
 */
public class MainThreadExecutor {
    public static HandlerThread thread;
    public static Handler handler;

    static {
        // Runs once, when the class is first used, so the thread exists before any caller needs
        // it.
        start();
    }

    public static synchronized void start() {
        // synchronized plus the isAlive check means concurrent callers create at most one new
        // thread.
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("TUSdkThread");
            thread.setUncaughtExceptionHandler(CrashHandler.getInstance());
            thread.start();
            // getLooper waits until the new thread has prepared its looper, so handler is usable
            // on return.
            handler = new Handler(thread.getLooper());
        }
    }

    public static Looper getLooper() {
        start();
        return thread.getLooper();
    }

    public static void post(Runnable runnable) {
        start();
        handler.post(runnable);
    }

    public static void schedule(Runnable runnable, long delayMs) {
        start();
        handler.postDelayed(runnable, delayMs);
    }

    /** Runs at once when called on the SDK's thread, else posts. */
    public static void execute(Runnable runnable) {
        start();
        // Comparing loopers detects the SDK thread, and there the runnable finishes before execute
        // returns instead of being queued.
        if (Looper.myLooper() == thread.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
