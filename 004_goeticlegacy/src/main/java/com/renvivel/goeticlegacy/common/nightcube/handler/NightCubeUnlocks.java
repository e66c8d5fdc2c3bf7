/*
 * Works out which slots are effectively unlocked: the permanent slots plus a count of extra slots
 * filled into the lowest gaps, where that count depends on the bonuses of the slots unlocked so
 * far.
 */
package com.renvivel.goeticlegacy.common.nightcube.handler;

import java.util.BitSet;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

public final class NightCubeUnlocks {
	private NightCubeUnlocks() {
	}

	/**
	 * Resolves effective unlocks to a bounded fixed point. The pass cap keeps
	 * cyclic data from looping forever.
	 */
	public static BitSet resolve(int capacity, BitSet permanent, int identitySlots,
		IntUnaryOperator bonusAt, Predicate<BitSet> boosted, double multiplier) {
		BitSet base = permanent.get(0, capacity);
		BitSet reachable = allocate(capacity, base, identitySlots);
		// Each pass sums non-negative bonuses over the reachable slots, multiplies them (floored,
		// factor at least 1.0) if boosted, adds the identity slots, caps at capacity and
		// reallocates; it stops at the first unchanged set or after capacity + 1 passes.
		for (int pass = 0; pass <= capacity; pass++) {
			long bonus = 0;
			for (int i = reachable.nextSetBit(0); i >= 0; i = reachable.nextSetBit(i + 1)) {
				bonus += Math.max(0, bonusAt.applyAsInt(i));
			}
			if (boosted.test((BitSet) reachable.clone())) {
				bonus = (long) Math.floor(bonus * Math.max(1.0, multiplier));
			}
			BitSet next = allocate(capacity, base, (int) Math.min(capacity, bonus + Math.max(0, identitySlots)));
			if (next.equals(reachable)) return next;
			reachable = next;
		}
		return reachable;
	}

	public static BitSet allocate(int capacity, BitSet base, int count) {
		BitSet result = base.get(0, capacity);
		// Fills the lowest clear slots first, e.g. capacity 6, base {0, 2} and count 2 give {0, 1,
		// 2, 3}.
		for (int i = result.nextClearBit(0); i < capacity && count > 0; i = result.nextClearBit(i + 1), count--) {
			result.set(i);
		}
		return result;
	}
}
