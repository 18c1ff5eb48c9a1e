/*
 * Checks that CircularStringBuffer keeps at most the ten newest lines and returns them oldest
 * first from drain. It also checks that drain empties the buffer even after the write position has
 * wrapped past the last slot.
 */
package app.telemetry;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class CircularStringBufferTest {

    private static void addRange(CircularStringBuffer buffer, int from, int to) {
        for (int i = from; i <= to; i++) {
            buffer.add("l" + i);
        }
    }

    @Test
    public void keepsTheLastTenLinesOldestFirst() {
        CircularStringBuffer buffer = new CircularStringBuffer();
        assertEquals(Collections.emptyList(), buffer.drain());
        addRange(buffer, 1, 3);
        assertEquals(Arrays.asList("l1", "l2", "l3"), buffer.drain());
        // Fourteen adds into ten slots drop the four oldest, leaving l5 through l14.
        addRange(buffer, 1, 14);
        assertEquals(Arrays.asList("l5", "l6", "l7", "l8", "l9", "l10", "l11", "l12", "l13", "l14"), buffer.drain());
    }

    @Test
    public void drainAfterFillingTheLastSlotLeavesNoStaleLines() {
        CircularStringBuffer buffer = new CircularStringBuffer();
        // Eleven adds fill all ten slots and wrap once, overwriting l1.
        addRange(buffer, 1, 11);
        assertEquals(10, buffer.drain().size());
        buffer.add("new");
        assertEquals(Collections.singletonList("new"), buffer.drain());
    }
}
