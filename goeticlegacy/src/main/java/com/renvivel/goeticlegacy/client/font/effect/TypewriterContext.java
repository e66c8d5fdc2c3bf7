/*
 * Holds shared, thread-visible state that hands out sequential line numbers while tracking is on.
 * assignIfTracking takes the next counter value into currentLine, or sets it to -1 when tracking
 * is off, and getLine reads it back.
 */
package com.renvivel.goeticlegacy.client.font.effect;

import java.util.concurrent.atomic.AtomicInteger;

public class TypewriterContext {

    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    private static volatile boolean tracking = false;

    private static volatile int currentLine = -1;

    public static void startTracking() {
        tracking = true;
    }

    public static void stopTracking() {
        tracking = false;
        currentLine = -1;
    }

    public static void assignIfTracking() {
        if (!tracking) {
            currentLine = -1;
            return;
        }
        currentLine = COUNTER.getAndIncrement();
    }

    public static int getLine() {
        return currentLine;
    }

    public static void resetCounter() {
        COUNTER.set(0);
    }

    public static void reset() {
        COUNTER.set(0);
        tracking = false;
        currentLine = -1;
    }
}
