/*
 * Checks when CrashHandler's uncaught-exception handling stops the SDK. stopsSdk observes this
 * through NetworkUtils.sdkRunning: it sets the flag, hands the handler a thread with the given
 * name and reports whether the flag was cleared. tearDown restores the static logging, sink and
 * started flags so later tests begin without logging or a started SDK.
 */
package app.telemetry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @After
    public void tearDown() {
        Config.loggingEnabled = false;
        DebugLog.sink = null;
        SdkFlags.isSdkStarted = false;
    }

    private static boolean stopsSdk(String threadName, Throwable ex) {
        NetworkUtils.sdkRunning = true;
        CrashHandler.getInstance().uncaughtException(new Thread(threadName), ex);
        return !NetworkUtils.sdkRunning;
    }

    @Test
    public void logsAndStopsTheSdkForItsOwnThreadsAndFatalErrors() {
        Config.context = RuntimeEnvironment.getApplication();
        Config.loggingEnabled = true;
        DebugLog.killSwitch = false;
        DebugLog.deadSystem = false;
        DebugLogTest.lines.clear();
        DebugLog.sink = new DebugLogTest.RecordingSink();

        SdkFlags.isSdkStarted = false;
        // While the SDK is not started, even an exception on its own TUSdkThread is only logged,
        // not acted on.
        assertFalse(stopsSdk("TUSdkThread", new RuntimeException("x")));
        assertTrue(DebugLogTest.lines.get(0).contains("Uncaught Exception in thread: TUSdkThread"));
        Config.loggingEnabled = false; // the kill switch stays out of the rest
        SdkFlags.isSdkStarted = true;
        assertTrue(stopsSdk("TUSdkThread", new RuntimeException("x")));
        // Once started, an ordinary exception stops the SDK only on the TUSdkThread thread. An
        // OutOfMemoryError or AbstractMethodError stops it from any thread.
        assertFalse(stopsSdk("app-worker", new RuntimeException("x")));
        assertTrue(stopsSdk("app-worker", new OutOfMemoryError()));
        assertTrue(stopsSdk("app-worker", new AbstractMethodError()));
    }
}
