package com.renvivel.goeticlegacy.common.nightcube.handler;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

/**
 * Pure resolver for slot unlocks from permanent slots and capacity contributions.
 */
public final class NightCubeUnlocks {

    private NightCubeUnlocks() {}

    /**
     * Iterates to a fixed point. Permanent slots always stay unlocked, while only
     * bonuses from slots unlocked in the previous pass contribute, so content
     * cannot unlock the slot it sits in by itself.
     */
    public static BitSet resolve(int capacity, BitSet permanent,
                                 int identitySlots, IntUnaryOperator bonusAt,
                                 Predicate<BitSet> boosted, double multiplier) {
        return resolve(capacity, permanent, identitySlots, bonusAt, boosted, multiplier, i -> i);
    }

    public static BitSet resolve(int capacity, BitSet permanent, int identitySlots,
                                 IntUnaryOperator bonusAt, Predicate<BitSet> boosted,
                                 double multiplier,
                                 IntFunction<?> contentIdAt) {
        BitSet base = permanent.get(0, capacity);
        BitSet reachable = allocate(capacity, base, identitySlots);

        // Bounded to capacity + 1 passes; if the set never settles, the last one is returned.
        for (int pass = 0; pass <= capacity; pass++) {
            long bonus = 0;
            // Only the largest bonus per content id counts.
            Map<Object, Integer> bonuses = new HashMap<>();
            for (int i = reachable.nextSetBit(0); i >= 0; i = reachable.nextSetBit(i + 1)) {
                // Negative bonuses count as zero, and two slots sharing an id with 2 and 3 add 3,
                // not 5. The short overload keys by slot index, so every slot counts.
                bonuses.merge(contentIdAt.apply(i), Math.max(0, bonusAt.applyAsInt(i)), Math::max);
            }
            for (int value : bonuses.values()) bonus += value;
            if (boosted.test((BitSet) reachable.clone())) {
                // A multiplier below 1 is treated as 1; bonus 5 with 1.5 gives floor(7.5) = 7.
                bonus = (long) Math.floor(bonus * Math.max(1.0, multiplier));
            }
            BitSet next = allocate(capacity, base,
                    (int) Math.min(capacity, bonus + Math.max(0, identitySlots)));
            if (next.equals(reachable)) return next;
            reachable = next;
        }
        return reachable;
    }

    public static BitSet allocate(int capacity, BitSet base, int count) {
        BitSet result = base.get(0, capacity);
        // Fills the lowest clear slots: capacity 6, base {0, 2}, count 2 gives {0, 1, 2, 3}. Base
        // bits at or past capacity are dropped.
        for (int i = result.nextClearBit(0); i < capacity && count > 0;
             i = result.nextClearBit(i + 1), count--) {
            result.set(i);
        }
        return result;
    }
}
