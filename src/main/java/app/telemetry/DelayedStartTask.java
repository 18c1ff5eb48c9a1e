/*
 * Runs the second stage of the SDK start when the device is above N_MR1. CrowdInitTask schedules
 * it 3000 ms after calling ServiceJob.checkStartReady and clearing ServiceJob.delayedStartDone. If
 * ServiceJob.startReady is set by then, it starts through SdkInitializer. Otherwise it marks the
 * state NOT_STARTED and stops the service job.
 */
package app.telemetry;

import android.content.Context;

import com.tutelatechnologies.sdk.framework.ServiceJob;

public class DelayedStartTask implements Runnable {
    public final SdkInitializer owner;
    public final boolean useCallback;
    public final String apiKey;
    public final Context context;

    public DelayedStartTask(SdkInitializer owner, boolean useCallback, String apiKey, Context context) {
        this.owner = owner;
        this.useCallback = useCallback;
        this.apiKey = apiKey;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // The readiness flag is read once, 3000 ms after checkStartReady. No wait or recheck
            // follows, so a flag that is still false ends the start.
            if (ServiceJob.startReady) {
                if (!this.useCallback) {
                    try {
                        // With useCallback false the start goes through the full startSdk path
                        // with the fixed project "thecrowd". With true it only skips the start or
                        // fetches with apiKey as the deployment key.
                        SdkInitializer.startSdk(owner, this.apiKey, "thecrowd", this.context);
                    } catch (Exception e) {
                        e.getMessage();
                        // If startSdk throws, the service job is stopped, but the run still counts
                        // as done below.
                        ServiceJob.stop(context);
                    }
                } else {
                    SdkInitializer.startOrSkip(owner, this.context, this.apiKey);
                }
            } else {
                // Not ready counts as a clean outcome: the state becomes NOT_STARTED and the job
                // is stopped.
                PrefsStore.setStringPref(this.context, "tut_sdk_state", "NOT_STARTED");
                ServiceJob.stop(context);
            }
            // finish the "start" task
            ServiceJob.delayedStartDone = true;
        } catch (Exception e) {
            // An exception escaping the branches above skips the delayedStartDone assignment, so
            // the flag keeps the false that CrowdInitTask set.
            PrefsStore.setStringPref(this.context, "tut_sdk_state", "NOT_STARTED");
        }
    }

}
