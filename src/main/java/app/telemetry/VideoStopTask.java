package app.telemetry;

import com.tutelatechnologies.sdk.framework.LogLevel;
import com.tutelatechnologies.sdk.framework.VideoPlayer;
import com.tutelatechnologies.sdk.framework.VideoTest;

/**
 * Stops the video; when stopping fails, logs the exception and sets the owner's error flag.
 */
public class VideoStopTask implements Runnable {

    public final VideoTest owner;
    public final VideoPlayer recorder;

    public VideoStopTask(VideoTest owner,
                  VideoPlayer recorder) {
        this.owner = owner;
        this.recorder = recorder;
    }

    @Override
    public void run() {
        try {
            recorder.stop();
        } catch (Exception e) {
            Logging.logToSink(LogLevel.DEBUG.level, "TTQoSHelperFunctions", "Exception while stopping video: ", e);
            owner.errorOccurred.set(true);
        }
    }
}
