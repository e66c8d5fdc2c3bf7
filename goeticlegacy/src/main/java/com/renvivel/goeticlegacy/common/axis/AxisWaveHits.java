/*
 * Records which target UUIDs each of three waves, indexed 0 to 2, has already hit, so that a
 * target is admitted once per wave.
 */
package com.renvivel.goeticlegacy.common.axis;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class AxisWaveHits {
    private final List<Set<UUID>> hits = List.of(new HashSet<>(), new HashSet<>(), new HashSet<>());

    boolean contains(int wave, UUID target) { return hits.get(wave).contains(target); }
    /**
     * Set.add returns false for a duplicate, which marks a repeat hit.
     */
    boolean admit(int wave, UUID target) { return hits.get(wave).add(target); }
}
