/*
 * Holds the client-visible fields of one entity's mob effect so snapshots can be compared from
 * tick to tick.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

/**
 * Client-visible semantic state of the Deterioration status effect on one entity.
 */
public record DeteriorationVisualSnapshot(
        int amplifier,
        int duration,
        boolean ambient,
        boolean particles,
        boolean icon) {
    /**
     * Matches only when the amplifier and flags are equal and the duration is -1 on both, or
     * exactly one tick lower and floored at 0. For example, 40 follows 41 and 0 follows 0. A null
     * previous snapshot never matches.
     */
    public boolean follows(DeteriorationVisualSnapshot previous) {
        return previous != null
                && this.amplifier == previous.amplifier
                && this.ambient == previous.ambient
                && this.particles == previous.particles
                && this.icon == previous.icon
                && (this.duration == -1 && previous.duration == -1
                || this.duration == Math.max(0, previous.duration - 1));
    }
}
