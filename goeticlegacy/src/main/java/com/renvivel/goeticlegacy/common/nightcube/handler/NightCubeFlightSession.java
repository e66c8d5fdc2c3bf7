/*
 * Tracks one player's flight source ids and whether this session itself switched mayfly on, so
 * that flight granted by something else is never revoked here.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import java.util.HashSet;
import java.util.Set;

final class NightCubeFlightSession {
    private final Set<String> sources = new HashSet<>();
    private boolean ownsPermission;

    void addSource(String sourceId) {
        sources.add(sourceId);
    }

    boolean removeSource(String sourceId) {
        return sources.remove(sourceId);
    }

    boolean hasSources() {
        return !sources.isEmpty();
    }

    /**
     * True when a different id is held, the player flies natively, or mayfly is on without this
     * session owning it.
     */
    boolean hasOtherSource(String sourceId, boolean mayfly, boolean nativeFlight) {
        return sources.stream().anyMatch(source -> !source.equals(sourceId))
                || nativeFlight
                || (mayfly && !ownsPermission);
    }

    /**
     * Grants only when sources exist and mayfly is off; ownership is claimed unless flight is
     * native.
     */
    boolean shouldGrantPermission(boolean mayfly, boolean nativeFlight) {
        if (nativeFlight) ownsPermission = false;
        if (hasSources() && !mayfly) {
            ownsPermission = !nativeFlight;
            return true;
        }
        return false;
    }

    /**
     * Ownership is cleared either way, so a later call with no sources returns false.
     */
    boolean releasePermission(boolean nativeFlight, boolean protectedFlight) {
        if (hasSources()) return false;
        boolean shouldRevoke = ownsPermission && !nativeFlight && !protectedFlight;
        ownsPermission = false;
        return shouldRevoke;
    }

    void clearSources() {
        sources.clear();
    }
}
