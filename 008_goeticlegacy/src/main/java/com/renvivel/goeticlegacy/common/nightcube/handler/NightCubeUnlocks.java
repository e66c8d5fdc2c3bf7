package com.renvivel.goeticlegacy.common.nightcube.handler;

import java.util.BitSet;
import java.util.function.IntUnaryOperator;

/**
 * Transient effective-slot Resolver for NightCube.
 * Permanent unlocks are supplied as immutable input; no result is persisted.
 */
public final class NightCubeUnlocks {
    private NightCubeUnlocks() {}

    /**
     * Uses the slot index as the content id, so every slot counts separately.
     */
    public static BitSet resolve(int capacity, BitSet permanent, int identitySlots,
                                 IntUnaryOperator bonusAt, java.util.function.Predicate<BitSet> boosted,
                                 double multiplier) {
        return resolve(capacity, permanent, identitySlots, bonusAt, boosted, multiplier, i -> i);
    }

    /** Duplicate content contributes at most once, with its highest bonus. */
    public static BitSet resolve(int capacity, BitSet permanent, int identitySlots,
                                 IntUnaryOperator bonusAt, java.util.function.Predicate<BitSet> boosted,
                                 double multiplier, java.util.function.IntFunction<?> contentIdAt) {
        // Iterates to a fixed point, because bonus slots can unlock slots whose contents add more
        // bonus. capacity+1 passes bound the loop.
        BitSet base = permanent.get(0, capacity);
        BitSet reachable = allocate(capacity, base, identitySlots);
        for (int pass = 0; pass <= capacity; pass++) {
            long bonus = 0;
            var bonuses = new java.util.HashMap<Object, Integer>();
            for (int i = reachable.nextSetBit(0); i >= 0; i = reachable.nextSetBit(i + 1)) {
                // Takes the highest bonus per content id, with negative bonuses treated as 0.
                // Slots whose id is null share one key.
                bonuses.merge(contentIdAt.apply(i), Math.max(0, bonusAt.applyAsInt(i)), Math::max);
            }
            for (int value : bonuses.values()) bonus += value;
            // A multiplier below 1 is treated as 1, so boosting never shrinks the bonus.
            if (boosted.test((BitSet) reachable.clone())) bonus = (long) Math.floor(bonus * Math.max(1.0, multiplier));
            // Clamp before the int conversion; an unbounded bonus would wrap and truncate reachability.
            BitSet next = allocate(capacity, base, (int) Math.min(capacity, bonus + Math.max(0, identitySlots)));
            if (next.equals(reachable)) return next;
            reachable = next;
        }
        return reachable;
    }

    /** Claims unused slots page by page, each page from its rear slot to its front slot. */
    public static BitSet allocate(int capacity, BitSet base, int count) {
        // Works on a copy, so base is never changed. A count of zero or less returns that copy
        // unchanged.
        BitSet result = base.get(0, capacity);
        for (int index = 0; index < capacity && count > 0; index++) {
            int slot = slotInUnlockOrder(index, capacity);
            if (!result.get(slot)) {
                result.set(slot);
                count--;
            }
        }
        return result;
    }

    /**
     * For capacity 8, indices 0..2 map to 2,1,0 and indices 3..5 map to 5,4,3. The short last page
     * maps 6,7 to 7,6.
     */
    public static int slotInUnlockOrder(int index, int capacity) {
        int pageStart = index / NightCubeItemHandler.SLOTS_PER_PAGE * NightCubeItemHandler.SLOTS_PER_PAGE;
        return Math.min(pageStart + NightCubeItemHandler.SLOTS_PER_PAGE, capacity)
                - 1 - index % NightCubeItemHandler.SLOTS_PER_PAGE;
    }
}
