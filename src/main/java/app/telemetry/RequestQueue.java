package app.telemetry;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared static state. LinkedList is not synchronized, so concurrent users of queue must lock
 * around it.
 */
public class RequestQueue {
    public static AtomicBoolean enabled = new AtomicBoolean(true);
    public static final LinkedList<NamedTask> queue = new LinkedList<>();
}
