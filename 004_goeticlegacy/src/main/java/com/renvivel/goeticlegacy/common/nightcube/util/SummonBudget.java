package com.renvivel.goeticlegacy.common.nightcube.util;

/**
 * Per-tick summon budget, counted per owner and summon kind. The counts are
 * reset whenever a check happens on a different tick than the last one.
 */
public final class SummonBudget {

    /** Summons admitted this tick per owner, indexed by kind. */
    private final java.util.Map<java.util.UUID, int[]> spent =
            new java.util.HashMap<>();

    /**
     * Long.MIN_VALUE forces a reset on the first check.
     */
    private long tick = Long.MIN_VALUE;

    /**
     * Admits a summon if {@link #canAdmit} allows it and charges it against
     * this tick's budget.
     */
    public boolean admit(java.util.UUID owner, long now, int kind, int loaded,
                         int maxLoaded, int perTick) {
        if (!canAdmit(owner, now, kind, loaded, maxLoaded, perTick)) return false;
        // One int per SummonKind ordinal, so the array length matches the enum's three constants.
        spent.computeIfAbsent(owner, ignored -> new int[3])[kind]++;
        return true;
    }

    /** Whether a cast has already been charged against the budget. */
    public static final class Cast {
        private boolean charged;
        public boolean isCharged() { return charged; }
    }

    /**
     * Admits a projectile of a cast. Only the cast's first admitted projectile
     * is charged against the per-tick budget; a rejection leaves the cast
     * uncharged.
     */
    public boolean admitCast(java.util.UUID owner, long now, int loaded,
                             int maxLoaded, int perTick, Cast cast) {
        // The loaded cap applies to every projectile, even in a charged cast.
        if (maxLoaded > 0 && loaded >= maxLoaded) return false;
        if (cast.isCharged()) return true;
        if (!admit(owner, now, NightCubeSummonUtil.SummonKind.PROJECTILE
                .ordinal(), loaded, maxLoaded, perTick)) return false;
        // Set only on success, so after a rejection the cast's next projectile tries the per-tick
        // budget again.
        cast.charged = true;
        return true;
    }

    public boolean canAdmit(java.util.UUID owner, long now, int kind, int loaded,
                            int maxLoaded, int perTick) {
        // Checking even without admitting resets the spent counts for a new tick. Example: with
        // perTick 2, a third summon of one kind on tick 10 fails, and on tick 11 it passes again.
        if (now != tick) {
            spent.clear();
            tick = now;
        }

        // A non-positive maxLoaded or perTick means no limit.
        if (maxLoaded > 0 && loaded >= maxLoaded) return false;

        int[] counts = spent.get(owner);
        return perTick <= 0 || counts == null || counts[kind] < perTick;
    }
}
