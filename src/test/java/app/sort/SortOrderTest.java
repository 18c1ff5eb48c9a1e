/*
 * Checks the comparators of SortOrder: an instance built with 0 orders slow-motion segments, and
 * two shared comparators order formats and samples.
 */
package app.sort;

import static org.junit.Assert.assertTrue;

import app.telemetry.SampleQueue;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.mp4.SlowMotionData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortOrderTest {

    @Test
    public void eachKindOrdersItsOwnType() {
        SortOrder segments = new SortOrder(0);
        // The times decide this pair before the speed divisor does, since the divisor alone would
        // order it the other way. With equal times, the larger divisor sorts last.
        assertTrue(segments.compare(new SlowMotionData.Segment(0, 500, 2), new SlowMotionData.Segment(100, 200, 1)) < 0);
        assertTrue(segments.compare(new SlowMotionData.Segment(0, 500, 4), new SlowMotionData.Segment(0, 500, 2)) > 0);

        Format high = new Format.Builder().setPeakBitrate(3000).build();
        Format low = new Format.Builder().setPeakBitrate(1000).build();
        // Higher peak bitrate comes first, the reverse of natural order.
        assertTrue(SortOrder.bitrateOrder.compare(high, low) < 0);

        SampleQueue.Sample first = new SampleQueue.Sample();
        SampleQueue.Sample second = new SampleQueue.Sample();
        first.id = 1;
        second.id = 2;
        second.weight = -1f;
        // Sample 1 with its default weight sorts before sample 2 with weight -1.
        assertTrue(SortOrder.anchorOrder.compare(first, second) < 0);
    }
}
