/*
 * Checks DebugLog's daily error limit and kill switch, using RecordingSink to capture each written
 * line as level, tag and message. The limit comes from the tutMaxDailyErrors value in the "tut"
 * preference string. Reaching it stops the SDK through NetworkUtils.sdkRunning, sets
 * DebugLog.killSwitch and stores a preference. setUp resets every static flag the tests touch,
 * because they persist between tests in the same process.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.DeadObjectException;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.NetworkUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    static final List<String> lines = new ArrayList<>();

    static class RecordingSink extends LogSink {
        /**
         * Counted errors reach the sink with a colon and their running count before the text,
         * giving lines such as "T: 3 e3", while uncounted warnings read like "T dead again".
         */
        @Override public void write(int level, String tag, String message, String trace) { lines.add(level + " " + tag + " " + message); }
        @Override public void onStateChange(boolean force, boolean enterOffline) {}
        @Override public void onStart() {}
        @Override public void onStop() {}
        @Override public void onReset() {}
    }

    @Before
    public void setUp() {
        lines.clear();
        Config.context = RuntimeEnvironment.getApplication();
        Config.loggingEnabled = true;
        DebugLog.sink = new RecordingSink();
        DebugLog.killSwitch = false;
        DebugLog.deadSystem = false;
        DebugLog.fallbackMode = false;
        RemoteConfig.instance = null;
        NetworkUtils.sdkRunning = true;
    }

    @After
    public void tearDown() {
        Config.loggingEnabled = false;
        DebugLog.sink = null;
        Logging.logSink = null;
    }

    @Test
    public void errorSeriesTripsTheKillSwitchOnceAtTheLimit() {
        new PreferenceStore(Config.context).putString("tut", "{\"tutMaxDailyErrors\":4}");
        // The info line takes index 0 and is not counted, so the third error lands at index 3.
        DebugLog.logInfo("T", "info");
        for (int i = 1; i <= 3; i++) {
            assertFalse(DebugLog.logAtLevel(LogLevel.ERROR.level, "T", "e" + i, null));
        }
        assertTrue(NetworkUtils.sdkRunning);
        assertEquals(LogLevel.ERROR.level + " T: 3 e3", lines.get(3));

        // The fourth error reaches the limit of 4: this call returns true and trips the switch,
        // where the three before it returned false.
        assertTrue(DebugLog.logThrowable("T", "e4", new IllegalStateException()));
        assertTrue(DebugLog.killSwitch);
        assertFalse(NetworkUtils.sdkRunning);
        assertTrue(PrefsStore.getBooleanPref(Config.context, "tut_Kill_Switch_Activated"));

        NetworkUtils.sdkRunning = true;
        // With the switch already on, further errors return true but are neither written nor
        // counted, and they do not stop the SDK again.
        assertTrue(DebugLog.logAtLevel(LogLevel.ERROR.level, "T", "e5", null));
        assertTrue(NetworkUtils.sdkRunning);
        assertEquals(4, lines.size());
        assertEquals(4, PrefsStore.getErrorCountInPeriod(Config.context));
    }

    @Test
    public void anUnreadableLimitIsLoggedUncountedAndTheDefaultApplies() {
        new PreferenceStore(Config.context).putString("tut", "{\"tutMaxDailyErrors\":\"many\"}");
        Logging.logSink = new Logging.ResultListener() {
        };
        assertFalse(DebugLog.logAtLevel(LogLevel.ERROR.level, "T", "e1", null));
        assertEquals(1, PrefsStore.getErrorCountInPeriod(Config.context));
        // The configuration problem is written first and also shows count 1, yet the stored count
        // is 1 after e1, so that problem was not counted.
        assertEquals(LogLevel.ERROR.level + " TUDSCConfiguration: 1 Problem pulling latest configuration int out of raw configuration", lines.get(0));
        assertEquals(LogLevel.ERROR.level + " T: 1 e1", lines.get(1));
        assertFalse(DebugLog.logAtLevel(LogLevel.ERROR.level, "T", "e2", null));
        // The third error trips the switch, so the default limit applied here is 3.
        assertTrue(DebugLog.logAtLevel(LogLevel.ERROR.level, "T", "e3", null));
        assertEquals(3, PrefsStore.getErrorCountInPeriod(Config.context));
    }

    @Test
    public void aNewPeriodClearsTheSwitch() {
        // No limit is stored in this test, so the default of three errors trips the switch.
        for (int i = 1; i <= 3; i++) {
            DebugLog.logAtLevel(LogLevel.ERROR.level, "T", "e" + i, null);
        }
        assertTrue(DebugLog.killSwitch);
        // Moving the period start back by 86400001 ms, one day plus a millisecond, makes the next
        // error begin a new period.
        PrefsStore.setLongPref(Config.context, "tut_Error_Period_StartTime", System.currentTimeMillis() - 86400001L);
        assertFalse(DebugLog.logAtLevel(LogLevel.ERROR.level, "T", "next day", null));
        assertFalse(DebugLog.killSwitch);
        // The new period's count restarts at 1.
        assertEquals(LogLevel.ERROR.level + " T: 1 next day", lines.get(lines.size() - 1));
    }

    @Test
    public void aRepeatedDeadObjectErrorCountsOnce() {
        // The first DeadObjectException is counted; the second is only written as a warning
        // without a count.
        DebugLog.logThrowable("T", "dead", new DeadObjectException());
        DebugLog.logThrowable("T", "dead again", new DeadObjectException());
        assertEquals(1, PrefsStore.getErrorCountInPeriod(Config.context));
        assertEquals(LogLevel.WARNING.level + " T dead again", lines.get(1));
    }

    @Test
    public void fallbackModeStopsTheSdkWithoutCounting() {
        DebugLog.fallbackMode = true;
        assertTrue(DebugLog.logAtLevel(LogLevel.ERROR.level, "T", "broken prefs", null));
        assertFalse(NetworkUtils.sdkRunning);
        // After this call the stored count reads 3, and the line is written as a warning without a
        // count.
        assertEquals(3, PrefsStore.getErrorCountInPeriod(Config.context));
        assertEquals(LogLevel.WARNING.level + " T broken prefs", lines.get(0));
        // Before any sink is set, the warning goes to the one that getSink installs.
        DebugLog.sink = null;
        assertTrue(DebugLog.logAtLevel(LogLevel.ERROR.level, "T", "broken prefs", null));
        assertTrue(DebugLog.sink != null);
    }
}
