package com.tutelatechnologies.sdk.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's in-process event bus: a part posts an event (a BundleEvent, a fired TriggerType), and
 * each listener added here gets it on the poster's thread, in the order the listeners were added.
 */
public class EventDispatcher {
    public interface Listener {
        void onEvent(Object event);
    }

    static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void post(Object event) {
        for (Listener listener : listeners) {
            listener.onEvent(event);
        }
    }
}
