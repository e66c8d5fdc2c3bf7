/*
 * Holds the spell-school origin for the spell execution running on the current thread, set for the
 * length of a call and read through current().
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/** Thread-local spell-school origin of the spell execution running on this thread. */
public final class SpellExecutionScope {
	private static final ThreadLocal<SpellSchoolOrigin> CURRENT = new ThreadLocal<>();

	private SpellExecutionScope() {
	}

	@Nullable
	public static SpellSchoolOrigin current() {
		return CURRENT.get();
	}

	/**
	 * Saves the previous value and restores it in finally, so nesting unwinds even on exceptions:
	 * with origin A set, call(null, ...) sees null inside and sees A again afterwards. A null
	 * origin clears the value for the action.
	 */
	public static <T> T call(@Nullable SpellSchoolOrigin origin, Supplier<T> action) {
		SpellSchoolOrigin previous = CURRENT.get();
		if (origin == null) CURRENT.remove();
		else CURRENT.set(origin);
		try {
			return action.get();
		} finally {
			if (previous == null) CURRENT.remove();
			else CURRENT.set(previous);
		}
	}

	public static void run(@Nullable SpellSchoolOrigin origin, Runnable action) {
		call(origin, () -> {
			action.run();
			return null;
		});
	}
}
