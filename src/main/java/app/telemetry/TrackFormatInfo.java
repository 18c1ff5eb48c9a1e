/*
 * Captures one track's ExoPlayer Format and the time window it covers, and tests later parameters
 * against it with matches.
 */
package app.telemetry;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Simple data class to hold track format information
 */
public class TrackFormatInfo {
    public final long startTime;
    public final String codecs;
    public final int bitrate;
    public final int frameRate;
    public final int width;
    public final int height;
    public final long durationMs;
    public long remainingMs;
    public long lastTimestamp;

    public List<Long> timestamps = new ArrayList<>();
    public int minDistance = -32768;
    public int minSpan = -32768;
    public int minIndex = -32768;

    public TrackFormatInfo(long startTime, Format format, long endTime, long timestamp) {
        this.lastTimestamp = timestamp;
        this.startTime = startTime;
        this.codecs = format.codecs;
        this.bitrate = format.bitrate;
        // The cast truncates, so 29.97 fps is stored as 29, and matches compares against that
        // value.
        this.frameRate = (int) format.frameRate;
        this.width = format.width;
        this.height = format.height;
        // Measured from timestamp, not startTime: endTime 5000 with timestamp 2000 gives 3000. A
        // negative result is kept.
        this.durationMs = endTime - timestamp;
        this.remainingMs = this.durationMs;
    }

    /**
     * Objects.equals lets two null codecs match.
     */
    public boolean matches(int bitrate, int frameRate, int width, int height, String codecs) {
        return this.bitrate == bitrate &&
                this.frameRate == frameRate &&
                this.width == width &&
                this.height == height &&
                Objects.equals(this.codecs, codecs);
    }
}
