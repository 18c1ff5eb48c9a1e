/*
 * Comparator whose ordering is chosen by an int kind, covering slow-motion segments, formats or
 * telemetry samples.
 */
package app.sort;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.mp4.SlowMotionData;
import com.google.common.collect.ComparisonChain;

import app.telemetry.SampleQueue;

import java.util.Comparator;

public final class SortOrder implements Comparator {
    public static final SortOrder bitrateOrder = new SortOrder(1);
    public static final SortOrder anchorOrder = new SortOrder(2);
    public final int kind;

    @Override
    public final int compare(Object o, Object o1) {
        // Kind 0 orders segments ascending by start time, then end time, then speed divisor; each
        // later key only breaks ties in the earlier ones.
        switch (this.kind) {
            case 0: {
                SlowMotionData.Segment segment = (SlowMotionData.Segment) o;
                SlowMotionData.Segment segment2 = (SlowMotionData.Segment) o1;
                return ComparisonChain.start().compare(segment.startTimeMs, segment2.startTimeMs)
                        .compare(segment.endTimeMs, segment2.endTimeMs)
                        .compare(segment.speedDivisor, segment2.speedDivisor).result();
            }
            case 1: {
                Format format = (Format) o;
                Format format2 = (Format) o1;
                // Reversed subtraction puts higher bitrates first: comparing a 500 format with an
                // 800 one gives 800 - 500 = 300, so the 800 format sorts ahead.
                return format2.bitrate - format.bitrate;
            }
        }
        // Every kind other than 0 and 1, including anchorOrder's 2, lands here and orders samples
        // ascending by id.
        SampleQueue.Sample sample = (SampleQueue.Sample) o;
        SampleQueue.Sample sample2 = (SampleQueue.Sample) o1;
        return sample.id - sample2.id;
    }

    public SortOrder(int kind) {
        this.kind = kind;
    }
}
