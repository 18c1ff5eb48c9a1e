/*
 * Runnable that stops a VideoPlayer. Any exception from stop() is logged at debug level and
 * recorded by setting the owning VideoTest's errorOccurred flag to true, so the owner can see that
 * the stop failed.
 */
package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.VideoPlayer;
import com.tutelatechnologies.sdk.framework.VideoTest;

/**
 * Stops the video; when stopping fails, logs the exception and sets the owner's error flag.
 */
public class VideoStopTask implements Runnable {

    public final VideoTest owner;
    public final VideoPlayer player;

    public VideoStopTask(VideoTest owner,
                  VideoPlayer player) {
        this.owner = owner;
        this.player = player;
    }

    @Override
    public void run() {
        try {
            // Only this call is guarded; the owner is used only when it throws.
            player.stop();
        } catch (Exception e) {
            Logging.logToSink(LogLevel.DEBUG.level, "TTQoSHelperFunctions", "Exception while stopping video: ", e);
            // The flag is only ever set to true here, never cleared, so one failed stop stays
            // recorded on the owner.
            owner.errorOccurred.set(true);
        }
    }
}
