/*
 * Keeps one video test's error flag in an AtomicBoolean that starts false.
 */
package com.tutelatechnologies.sdk.framework;

import java.util.concurrent.atomic.AtomicBoolean;

/** One video test run; its stop task sets errorOccurred when the player could not be stopped. */
public class VideoTest {
    public final AtomicBoolean errorOccurred = new AtomicBoolean(false);
}
