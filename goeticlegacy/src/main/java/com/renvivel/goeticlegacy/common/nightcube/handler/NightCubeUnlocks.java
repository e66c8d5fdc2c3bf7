/*
 * Computes which slots of a page-based cube are unlocked, starting from permanent slots plus a
 * budget of extra slots handed out in a fixed page-by-page order. resolve grows or shrinks that
 * budget from the bonuses of the content in reachable slots and reallocates until the set stops
 * changing. allocate and slotInUnlockOrder provide the fill order that both resolve and the item
 * handler use.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import java.util.BitSet;
import java.util.HashMap;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

/** Pure slot-unlock model: base slots, identity slots, and active slot-content bonuses. */
public final class NightCubeUnlocks {
    private NightCubeUnlocks() {}

    public static BitSet resolve(int capacity, BitSet permanent, int identitySlots, IntUnaryOperator bonusAt,
            Predicate<BitSet> boosted, double multiplier) {
        // Uses each slot index as its own content id, so no two slots share a bonus group.
        return resolve(capacity, permanent, identitySlots, bonusAt, boosted, multiplier, i -> i);
    }

    public static BitSet resolve(int capacity, BitSet permanent, int identitySlots, IntUnaryOperator bonusAt,
            IntFunction<?> contentIdAt) {
        return resolve(capacity, permanent, identitySlots, bonusAt, null, 1.0, contentIdAt);
    }

    public static BitSet resolve(int capacity, BitSet permanent, int identitySlots, IntUnaryOperator bonusAt,
            Predicate<BitSet> boosted, double multiplier, IntFunction<?> contentIdAt) {
        BitSet base = permanent.get(0, capacity);
        int slotBudget = Math.min(capacity, Math.max(0, identitySlots));
        BitSet reachable = allocate(capacity, base, slotBudget);

        // Iterates to a fixed point, bounded by capacity + 1 passes; the budget can also shrink if
        // a bonus slot drops out of reach.
        for (int pass = 0; pass <= capacity; pass++) {
            long bonus = 0;
            HashMap<Object, Integer> bonuses = null;
            for (int i = reachable.nextSetBit(0); i >= 0; i = reachable.nextSetBit(i + 1)) {
                Object contentId = contentIdAt.apply(i);
                int slotBonus = bonusAt.applyAsInt(i);
                if (slotBonus > 0) {
                    if (bonuses == null) bonuses = new HashMap<>();
                    // Slots with the same content id count once, at their largest bonus, so
                    // bonuses of 2 and 3 for one id add 3.
                    bonuses.merge(contentId, slotBonus, Math::max);
                }
            }
            if (bonuses != null) {
                for (int value : bonuses.values()) {
                    bonus += value;
                }
            }
            if (boosted != null && boosted.test((BitSet) reachable.clone())) {
                bonus = (long) Math.floor(bonus * Math.max(1.0, multiplier));
            }

            int nextBudget = (int) Math.min(capacity, bonus + Math.max(0, identitySlots));
            // Stops when the budget is unchanged or when a new budget still yields the same set.
            if (nextBudget == slotBudget) return reachable;
            BitSet next = allocate(capacity, base, nextBudget);
            if (next.equals(reachable)) return next;
            reachable = next;
            slotBudget = nextBudget;
        }
        return reachable;
    }

    /** Allocates page by page, filling each page from its last slot to its first. */
    public static BitSet allocate(int capacity, BitSet base, int count) {
        BitSet result = base.get(0, capacity);
        // Copies the base within capacity, then sets the first count clear slots in unlock order;
        // a count of zero or less returns that copy unchanged.
        for (int index = 0; index < capacity && count > 0; index++) {
            int slot = slotInUnlockOrder(index, capacity);
            if (!result.get(slot)) {
                result.set(slot);
                count--;
            }
        }
        return result;
    }

    /** Maps an allocation index to the physical slot it unlocks. */
    public static int slotInUnlockOrder(int index, int capacity) {
        int pageStart = (index / 3) * 3;
        // For a capacity that is a multiple of 3, indexes 0 to 5 map to slots 2, 1, 0, 5, 4, 3.
        return Math.min(pageStart + 3, capacity) - 1 - index % 3;
    }
}
