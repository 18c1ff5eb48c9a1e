/*
 * Collects one video session's per-sample delays, stream format and connection readings in public
 * fields that callers fill. toString turns them into a fixed fifteen-value record. The constructor
 * fixes the times and format, and the statistics, signal and cell values stay at the -32768
 * placeholder unless set. toString derives the average, smallest and largest delay from
 * videoDelays and picks the video codec from the codecs string, so the layout depends on its
 * argument list alone.
 */
package app.telemetry;

import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Holds one set of video playback delays plus connection details and formats them as a bracketed,
 * comma-separated record. Any field still at -32768 was never filled in.
 */
public class VideoDelayRecord {
    /**
     * Codec string as given, possibly several comma-separated entries; toString prints only the
     * first video entry.
     */
    public final String codecs;
    public final long endTime;
    public double averageDelay;
    public final int bitrate;
    public double firstSample;
    public double lastSample;
    public long maxDelay;
    public long minDelay;
    /**
     * Raw delays that callers append; toString sorts this list in place, so insertion order is not
     * kept.
     */
    public final List<Long> videoDelays;
    public boolean valid;
    public final int frameRate;
    public final int height;
    public long lastDelay;
    public final long startTime;
    public final int width;

    public int videoCodec;
    public int networkType;

    public int lac;
    public int cellCount;
    public int signalLevel;

    /**
     * Only the session times and stream format are taken here; every delay, signal and cell field
     * starts at the -32768 placeholder, so an unfilled field shows in the record as -32768.
     */
    public VideoDelayRecord(long startTime, long endTime, String codecs, int bitrate, int width, int height, int frameRate) {
        this.videoDelays = new ArrayList<>();
        this.maxDelay = -32768;
        this.minDelay = -32768;
        this.lastDelay = -32768;
        this.signalLevel = -32768;
        this.networkType = -32768;
        this.averageDelay = -32768.0d;
        this.firstSample = -32768.0d;
        this.lastSample = -32768.0d;
        this.cellCount = -32768;
        this.lac = -32768;
        this.videoCodec = -32768;
        this.valid = true;
        this.startTime = startTime;
        this.endTime = endTime;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @Override
    public String toString() {
        // toString sorts videoDelays in place and overwrites averageDelay, firstSample and
        // lastSample, so calling it changes the object. With an empty list those three keep
        // -32768.
        if (this.videoDelays.size() > 0) {
            Collections.sort(this.videoDelays);
            // Summed as a long, then turned to double so the division below is floating point:
            // 1200 and 1801 give 1.5005, not a truncated value.
            long total = 0L;
            for (Long delay : this.videoDelays) {
                total += delay;
            }
            double sum = total;
            double count = this.videoDelays.size();
            // Delays are divided by 1000. For example, delays 1200 and 1800 give an average of
            // 1.5.
            this.averageDelay = (sum / count / 1000.0d);
            // After sorting, the last element is the largest delay, so lastSample holds the
            // maximum and firstSample the minimum.
            this.lastSample = this.videoDelays.get(this.videoDelays.size() - 1) / 1000.0d;
            this.firstSample = this.videoDelays.get(0) / 1000.0d;
        }

        // First video codec of the list, or the placeholder when there is none.
        String codec = "-32768";
        // For "avc1.64001F,mp4a.40.2" the first entry maps to a video MIME type and is taken, and
        // the audio entry is never checked; when no entry is video the placeholder text stays.
        for (String candidate : Util.splitCodecs(this.codecs)) {
            String mediaMimeType = MimeTypes.getMediaMimeType(candidate);
            if (mediaMimeType != null && MimeTypes.isVideo(mediaMimeType)) {
                codec = candidate;
                break;
            }
        }
        // Codecs containing list separators would break the output format.
        if (codec != null && codec.matches(".*[\\[,\\]].*")) {
            codec = "-32768";
        }
        // The argument order defines the record layout. Bitrate is printed divided by 1000, so
        // 2500000 becomes 2500.0.
        return String.format(Locale.ENGLISH, "[%d,%d,%d,%d,%d,%s,%s,%s,%d,%s,%d,%s,%d,%d,%d]", this.lastDelay, this.minDelay, this.maxDelay, this.signalLevel, this.networkType, this.averageDelay, this.firstSample, this.lastSample, this.cellCount, codec, this.lac, this.bitrate / 1000.0d, this.width, this.height, this.frameRate);
    }
}
