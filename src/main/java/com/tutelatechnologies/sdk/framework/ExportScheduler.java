/*
 * Keeps the last export time in seconds and hands out a slot only when intervalSeconds have passed
 * since it.
 */
package com.tutelatechnologies.sdk.framework;

/**
 * Spaces the export passes: a pass gets a slot when the last one ran at least intervalSeconds ago.
 */
public class ExportScheduler {
    /** The shortest time between two export passes, in seconds. */
    public static long intervalSeconds = 3600;
    /** When the last pass ran (seconds), 0 before the first. */
    public static long lastSlot;

    public static boolean isReady() {
        return lastSlot > 0;
    }

    /** The seconds since the last pass, taking the slot; -32768 when it is too early. */
    public static int getSlot(long nowSeconds) {
        // Example with interval 3600 and lastSlot 1000: a now of 4000 is too early, while a now of
        // 4700 returns 3700 and moves lastSlot to 4700.
        if (nowSeconds - lastSlot < intervalSeconds) {
            return -32768;
        }
        int waited = (int) (nowSeconds - lastSlot);
        lastSlot = nowSeconds;
        return waited;
    }

    public static int getDefaultSlot() {
        return (int) intervalSeconds;
    }
}
