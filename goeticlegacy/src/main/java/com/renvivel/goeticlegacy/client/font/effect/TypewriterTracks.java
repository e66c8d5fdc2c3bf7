/*
 * Caches one TypewriterTrack per integer key and restarts all typewriter state when Alt goes from
 * up to down. That clears the cache, context, index counter and epoch, so recreated tracks take
 * indices from 0. Releasing Alt only stops tracking.
 */
package com.renvivel.goeticlegacy.client.font.effect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypewriterTracks {

    private static final Map<Integer, TypewriterTrack> CACHE = new ConcurrentHashMap<>();

    private static boolean altWasDown = false;

    public static TypewriterTrack getOrCreate(int key) {
        // computeIfAbsent means a track's line index follows the order in which keys are first
        // requested after a reset.
        return CACHE.computeIfAbsent(key, k -> new TypewriterTrack());
    }

    public static void tick(boolean altDown) {
        // Restart the animation each time Alt is newly pressed
        if (altDown && !altWasDown) {
            CACHE.clear();
            TypewriterContext.reset();
            TypewriterTrack.reset();
            TypewriterTrack.resetEpoch();
        } else if (!altDown) {
            TypewriterContext.stopTracking();
        }
        altWasDown = altDown;
    }
}
