package com.renvivel.goeticlegacy.common.nightcube.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-owner summon admission budget for one server tick.
 */
public final class SummonBudget {
    /**
     * Counts are indexed by kind in arrays of length 3, so kind must be 0 to 2. admit and canAdmit
     * index without a range check.
     */
    private final Map<UUID, int[]> spent = new HashMap<>();
    /**
     * Starting at Long.MIN_VALUE makes the first call roll over and clear the counts.
     */
    private long tick = Long.MIN_VALUE;

    /**
     * Attempts to admit one summon.
     *
     * @param now the current server tick
     * @param kind the summon kind being charged against the per-tick budget
     * @param loaded the number of summons currently loaded and owned
     * @param maxLoaded the maximum number loaded simultaneously, or {@code <= 0} for no limit
     * @param perTick the maximum number of this kind admitted per owner per tick, or {@code <= 0} for no limit
     *
     * @return whether the summon is admitted
     */
    public boolean admit(UUID owner, long now, int kind, int loaded, int maxLoaded, int perTick) {
        // canAdmit also rolls the tick, so the counts reset whenever a different tick is seen.
        if (!canAdmit(owner, now, kind, loaded, maxLoaded, perTick)) {
            return false;
        }
        spent.computeIfAbsent(owner, ignored -> new int[3])[kind]++;
        return true;
    }

    /**
     * Records whether a cast has already been charged against the budget.
     */
    public static final class Cast {
        private boolean charged;

        /**
         * Returns whether this cast has been charged against the budget.
         *
         * @return {@code true} if the cast is charged, {@code false} otherwise
         */
        public boolean isCharged() {
            return charged;
        }
    }

    /**
     * Attempts to admit one cast, charging the budget only on the first attempt.
     *
     * @param owner the summon owner
     * @param now the current server tick
     * @param loaded the number of currently loaded summons
     * @param maxLoaded the maximum number loaded simultaneously
     * @param perTick the maximum number of cast admissions per owner per tick
     * @param cast the state tracking whether this cast has already been charged
     *
     * @return whether the cast is admitted
     */
    public boolean admitCast(UUID owner, long now, int loaded, int maxLoaded, int perTick, Cast cast) {
        // The loaded cap is rechecked on every attempt, so an already charged cast can still be
        // refused. Its charge stays until refundCast.
        if (maxLoaded > 0 && loaded >= maxLoaded) {
            return false;
        }
        // Repeat attempts for a charged cast consume no further budget.
        if (cast.isCharged()) {
            return true;
        }
        // Casts are charged as kind 1, sharing that per-tick count with admit calls of kind 1.
        if (!admit(owner, now, 1, loaded, maxLoaded, perTick)) {
            return false;
        }
        cast.charged = true;
        return true;
    }

    /**
     * Returns one charged unit of the given kind, if it was charged in the current tick.
     *
     * @param owner the summon owner
     * @param now the current server tick
     * @param kind the summon kind being refunded
     */
    public void refund(UUID owner, long now, int kind) {
        // Refunds only apply in the tick the budget last rolled to. Earlier charges have already
        // been cleared by the rollover, and refund never rolls the tick itself.
        if (owner == null || now != tick || kind < 0 || kind >= 3) {
            return;
        }
        int[] counts = spent.get(owner);
        if (counts != null && counts[kind] > 0) {
            counts[kind]--;
        }
    }

    /**
     * Returns a cast's charge, if it has one.
     *
     * @param owner the summon owner
     * @param now the current server tick
     * @param cast the state tracking whether this cast has already been charged
     */
    public void refundCast(UUID owner, long now, Cast cast) {
        if (owner == null || cast == null || !cast.charged) {
            return;
        }
        // The flag is cleared even when refund ignores a stale tick, so a second refundCast does
        // nothing.
        cast.charged = false;
        refund(owner, now, 1);
    }

    /**
     * Reports whether one summon would currently be admitted, without consuming budget.
     *
     * @param now the current server tick
     * @param kind the summon kind being probed
     * @param loaded the number of currently loaded summons
     * @param maxLoaded the maximum number loaded simultaneously
     * @param perTick the maximum number of this kind admitted per owner per tick
     *
     * @return whether one summon would currently be admitted
     */
    public boolean canAdmit(UUID owner, long now, int kind, int loaded, int maxLoaded, int perTick) {
        // Any different now value, including an earlier one, clears the counts for every owner.
        if (now != tick) {
            spent.clear();
            tick = now;
        }
        if (maxLoaded > 0 && loaded >= maxLoaded) {
            return false;
        }
        int[] counts = spent.get(owner);
        // perTick of 0 or less means unlimited, and an owner with no counts yet is always under
        // budget.
        return perTick <= 0 || counts == null || counts[kind] < perTick;
    }
}
