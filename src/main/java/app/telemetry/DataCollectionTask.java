/*
 * Timer task that counts runs in shared static counters on CollectionScheduler and starts a
 * collection when a counter is a multiple of its interval. At most one of the throughput,
 * server-response and passive collections starts per run, checked in that order. Video is checked
 * separately on every run. When a throughput, server or passive collection starts, its interval is
 * picked again from the configured minimum and maximum.
 */
package app.telemetry;

import java.util.TimerTask;

import com.tutelatechnologies.sdk.framework.NetworkUtils;
import com.tutelatechnologies.sdk.framework.Config;
import com.tutelatechnologies.sdk.framework.CollectionScheduler;
import com.tutelatechnologies.sdk.framework.CollectionTrigger;

public class DataCollectionTask extends TimerTask {
    public final boolean throughputEnabled;
    public final boolean videoEnabled;
    public final boolean passiveEnabled;
    public final boolean serverEnabled;

    public DataCollectionTask(boolean throughputEnabled, boolean serverEnabled, boolean passiveEnabled, boolean videoEnabled) {
        this.throughputEnabled = throughputEnabled;
        this.serverEnabled = serverEnabled;
        this.passiveEnabled = passiveEnabled;
        this.videoEnabled = videoEnabled;
    }

    @Override
    public void run() {
        try {
            // Reset the counters before they overflow.
            if (CollectionScheduler.throughputCounter == 2147483646) {
                // A counter reset to 0 is divisible by any interval, so the run that resets it
                // also starts that collection if the type is enabled and no earlier branch wins.
                CollectionScheduler.throughputCounter = 0;
            }
            if (CollectionScheduler.serverResponseCounter == 2147483646) {
                CollectionScheduler.serverResponseCounter = 0;
            }
            if (CollectionScheduler.videoCounter == 2147483646) {
                CollectionScheduler.videoCounter = 0;
            }
            if (CollectionScheduler.passiveCounter == 2147483646) {
                CollectionScheduler.passiveCounter = 0;
            }
            // Intervals must be nonzero: a zero divisor throws ArithmeticException, and the catch
            // then skips the rest of the run, including the increments.
            if (this.throughputEnabled && CollectionScheduler.throughputCounter % CollectionScheduler.throughputInterval == 0) {
                // Setting the counter equal to the new interval before the increment puts the next
                // match exactly one interval later. With an interval of 5, the counter leaves this
                // run at 6, and it reaches 10 five runs later.
                CollectionScheduler.throughputCounter = CollectionScheduler.throughputInterval = NetworkUtils.pickInterval(Config.getInstance().throughputIntervalMin, Config.getInstance().throughputIntervalMax);
                CollectionScheduler.startCollection(true, false, 0, CollectionTrigger.OnThroughputTimer);
            } else if (this.serverEnabled && CollectionScheduler.serverResponseCounter % CollectionScheduler.serverResponseInterval == 0) {
                CollectionScheduler.serverResponseCounter = CollectionScheduler.serverResponseInterval = NetworkUtils.pickInterval(Config.getInstance().serverResponseIntervalMin, Config.getInstance().serverResponseIntervalMax);
                CollectionScheduler.startCollection(false, false, 0, CollectionTrigger.OnServerResponseTimer);
            } else if (this.passiveEnabled && CollectionScheduler.passiveCounter % CollectionScheduler.passiveInterval == 0) {
                CollectionScheduler.passiveCounter = CollectionScheduler.passiveInterval = NetworkUtils.pickInterval(Config.getInstance().passiveIntervalMin, Config.getInstance().passiveIntervalMax);
                CollectionScheduler.startCollection(false, false, 0, CollectionTrigger.OnPassiveTimer);
            }
            if (this.videoEnabled && CollectionScheduler.videoCounter % CollectionScheduler.videoInterval == 0) {
                // Video keeps its current interval instead of picking a new one.
                CollectionScheduler.videoCounter = CollectionScheduler.videoInterval;
                CollectionScheduler.startCollection(false, true, 0, CollectionTrigger.VideoStart);
            }
            CollectionScheduler.throughputCounter++;
            CollectionScheduler.serverResponseCounter++;
            CollectionScheduler.videoCounter++;
            CollectionScheduler.passiveCounter++;
        } catch (Exception e) {
            DebugLog.logThrowable("AutomatedCollection", "Error inside data collection loop", e);
        }
    }
}
