/*
 * Holds the pulse schedule of one committed field-channel spell. Pulses fall every interval ticks
 * after the commit, until an end equal to committedAt plus pulseEnd minus release. Callers poll
 * consumeBatch with the game time. When it returns true they may draw wave indices with
 * consumeWaveIndex, and complete reports when the window has closed.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Pulse batches for one Sage field channel window. */
final class SageFieldChannel {
    final SageSpellId spell;
    final UUID target;
    final GeomancyCastContext context;
    final Vec3 center;
    private int nextWave = 1;
    private final long end;
    private final int interval;
    private long next;

    SageFieldChannel(SageSpellId spell, UUID target,
                     GeomancyCastContext context, long committedAt,
                     SageCombatTuning.Timing timing) {
        this(spell, target, context, committedAt, timing, null);
    }

    SageFieldChannel(SageSpellId spell, UUID target,
                     GeomancyCastContext context, long committedAt,
                     SageCombatTuning.Timing timing,
                     Vec3 center) {
        // Rejects non-field spells, negative commit times, non-positive intervals and windows that
        // end at or before release, so end is always later than committedAt.
        if (!SageCombatTuning.isFieldChannel(spell) || committedAt < 0L
            || timing.pulseInterval() <= 0
            || timing.pulseEnd() <= timing.release()) {
            throw new IllegalArgumentException("invalid committed field window");
        }
        this.spell = spell;
        this.target = Objects.requireNonNull(target);
        this.context = Objects.requireNonNull(context);
        this.center = center;
        this.interval = timing.pulseInterval();
        this.next = committedAt + interval;
        // For example, committedAt 1000, interval 20, release 10 and pulseEnd 110 put the first
        // pulse at 1020 and the end at 1100.
        this.end = committedAt + timing.pulseEnd() - timing.release();
    }

    boolean consumeBatch(long now) {
        if (spell == SageSpellId.THUNDERSTORM) {
            // Late polls skip whole missed slots and raise the wave counter once per skipped slot.
            // With next 1020, interval 20 and now 1065: skipped is 2, due is 1060 and next becomes
            // 1080; because now is past due, no batch fires and the counter rises once more. A
            // batch fires only on an exact slot with at least 144 ticks left before end.
            if (now < next || now >= end) return false;
            final long skipped = (now - next) / interval;
            nextWave += (int) skipped;
            final long due = next + skipped * interval;
            next = due + interval;
            if (now == due && now + 144L <= end) return true;
            nextWave++;
            return false;
        }
        if (now < next || now >= end) return false;
        // Other spells fire on any poll at or past next and reschedule from now, so a late poll
        // delays every later pulse instead of catching up.
        next = now + interval;
        return true;
    }

    boolean complete(long now) {
        return now >= end;
    }

    long endGameTime() {
        return end;
    }

    int consumeWaveIndex() {
        return nextWave++;
    }
}
