/*
 * Holds sample queue state: a fixed five-slot array, an unbounded backlog list, counters and a
 * last index, with two shared comparators for ordering samples.
 */
package app.telemetry;

import java.util.ArrayList;
import java.util.Comparator;

public class SampleQueue {

    public static final Comparator<Sample> primaryOrder = app.sort.SortOrder.anchorOrder;
    public static final Comparator<Sample> secondaryOrder = app.ordering.SampleOrder.secondaryOrder;

    public int nextId;
    public int totalCount;
    public int slotCount;
    public final int capacity;
    public final Sample[] slots;
    public final ArrayList<Sample> backlog;
    public int lastIndex;

    /**
     * Creates a queue with the given capacity.
     *
     * @param capacity The total required capacity.
     */
    public SampleQueue(int capacity) {
        this.capacity = capacity;
        // Five slots are allocated whatever capacity is passed; capacity is only recorded here.
        slots = new Sample[5];
        backlog = new ArrayList<>();
        // Starts at -1, below any valid array index.
        lastIndex = -1;
    }

    public static class Sample {
        public int id;
        public int count;
        public float weight;
    }
}
