/*
 * Keeps the collection schedule in static, process-wide state, with every method synchronized on
 * the class. startTimer replaces any running timer and zeroes the per-kind tick counters.
 * startCollection then records each collection that comes due under its trigger. reportDisplayInfo
 * separately stores the latest telephony snapshot for later readers.
 */
package com.tutelatechnologies.sdk.framework;

import android.content.Context;

import androidx.constraintlayout.core.NetworkStateSnapshot;

import java.util.Timer;

import app.telemetry.DataCollectionTask;
import app.telemetry.DebugLog;

/**
 * The SDK's automated collections: the collection timer with its counters and intervals, and the
 * start of the collection that comes due.
 */
public final class CollectionScheduler {
    // The collection timer
    /** Ticks counted per kind; a kind is due when its counter is a multiple of its interval. */
    public static int throughputCounter;
    public static int serverResponseCounter;
    public static int videoCounter;
    public static int passiveCounter;
    /** Intervals in ticks. They start at 1, so the first tick starts every enabled kind. */
    public static int throughputInterval = 1;
    public static int serverResponseInterval = 1;
    public static int videoInterval = 1;
    public static int passiveInterval = 1;
    public static Timer timer;
    /** Collections started since the process began, by trigger ordinal, and the last one. */
    public static final int[] started = new int[CollectionTrigger.values().length];
    public static CollectionTrigger lastTrigger;

    /** Runs the task every periodMs from now, with all counters back at 0. */
    public static synchronized void startTimer(DataCollectionTask task, long periodMs) {
        // Cancelling first keeps at most one timer running, so a second start does not double the
        // ticks.
        stopTimer();
        throughputCounter = serverResponseCounter = videoCounter = passiveCounter = 0;
        // A daemon timer thread does not keep the process alive, and a delay of 0 runs the first
        // tick at once.
        timer = new Timer("TUSdkCollection", true);
        timer.schedule(task, 0L, periodMs);
    }

    public static synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Records the collection that trigger names as started (a throughput one when throughput is
     * set, a video one when video is set, else a server-response or passive one) and logs it; no
     * measurement of these kinds is in this code to run from here.
     */
    public static synchronized void startCollection(boolean throughput, boolean video, int attempt, CollectionTrigger trigger) {
        // startTimer never resets these counts, so they cover the whole process.
        started[trigger.ordinal()]++;
        lastTrigger = trigger;
        DebugLog.logInfo("TUCollection", "Starting " + (throughput ? "throughput" : video ? "video" : "collection") + " on " + trigger + ", attempt " + attempt);
    }

    // Telephony display info (5G NSA): the last snapshot the telephony listeners reported.
    public static NetworkStateSnapshot lastDisplayInfo = null;

    /**
     * Records a telephony snapshot: fromDisplayInfo is true for a display-info change (the NR NSA
     * state and the override type), false for a service-state change.
     */
    public static synchronized void reportDisplayInfo(NetworkStateSnapshot snapshot, boolean fromDisplayInfo, Context context) {
        // Only the newest snapshot is kept; it must be non-null, since its fields are read for the
        // log line.
        lastDisplayInfo = snapshot;
        app.telemetry.DebugLog.logInfo("TUTelephonyManager", "Display info " + (fromDisplayInfo ? "changed: " : "from service state: ")
                + snapshot.networkInfo + " " + snapshot.displayType + " NR " + snapshot.nrState);
    }
}
