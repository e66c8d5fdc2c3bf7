/*
 * Computes a per-character reveal alpha for a typewriter effect. Each instance takes the next line
 * index when it is built, and lines start LINE_DELAY ms apart after the shared EPOCH. Characters
 * appear one per INTERVAL ms, and the newest one fades in over FADE ms.
 */
package com.renvivel.goeticlegacy.client.font.effect;

import java.util.concurrent.atomic.AtomicInteger;

public class TypewriterTrack {

    private static final AtomicInteger NEXT_INDEX = new AtomicInteger(0);

    private static final int LINE_DELAY = 2000;
    private static final int INTERVAL = 120;
    private static final int FADE = 200;

    private static volatile long EPOCH = System.currentTimeMillis();

    private final int lineIndex = NEXT_INDEX.getAndIncrement();

    public static void reset() {
        NEXT_INDEX.set(0);
    }

    public static void resetEpoch() {
        EPOCH = System.currentTimeMillis();
    }

    public float getAlpha(int charIndex) {
        long elapsed = System.currentTimeMillis() - EPOCH - (long) lineIndex * LINE_DELAY;
        if (elapsed < 0) return 0f;

        int fullyRevealed = (int) (elapsed / INTERVAL);

        if (charIndex < fullyRevealed) return 1f;
        if (charIndex == fullyRevealed) {
            float fadeElapsed = elapsed - (long) fullyRevealed * INTERVAL;
            return Math.min(1f, fadeElapsed / FADE);
        }
        return 0f;
    }
}
