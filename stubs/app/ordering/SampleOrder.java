package app.ordering;

import app.telemetry.SampleQueue;

import java.util.Comparator;

/** Stands in for the player library's second sample ordering (SampleQueue's secondaryOrder): samples by weight, ascending. */
public final class SampleOrder {
    public static final Comparator<SampleQueue.Sample> secondaryOrder = (a, b) -> Float.compare(a.weight, b.weight);

    private SampleOrder() {
    }
}
