/*
 * Records, per thread, which spell class and entry method are running, so SpellCarrierCreation can
 * read them through producer() and method(). run is the only writer, and it nests like
 * SpellExecutionScope by restoring the outer execution afterwards.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import com.Polarice3.Goety.api.magic.ISpell;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulApostleHellfire;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/** Tracks the spell class and entry method executing on this thread and installs its School damage scope. */
public final class SpellExecutions {
	private record Execution(Class<?> producer, String method) {
	}

	private static final ThreadLocal<Execution> EXECUTION = new ThreadLocal<>();

	private SpellExecutions() {
	}

	/**
	 * The execution is recorded before the origin is resolved and the LanternSoulApostleHellfire
	 * scope is opened, and that scope closes before the outer execution is restored. A method name
	 * that SpellCarrierCreation's descriptor() does not list makes its chain checks return false.
	 */
	public static void run(ISpell spell, LivingEntity caster, String method, Runnable execution) {
		Execution previous = EXECUTION.get();
		EXECUTION.set(new Execution(spell.getClass(), method));
		try {
			SpellSchoolOrigin origin = SpellSchoolResolver.origin(spell, caster);
			try (LanternSoulApostleHellfire.Scope scope = LanternSoulApostleHellfire.openCast(
					caster, spell, method, origin)) {
				SpellExecutionScope.run(origin, execution);
			}
		} finally {
			if (previous == null) EXECUTION.remove();
			else EXECUTION.set(previous);
		}
	}

	@Nullable
	static Class<?> producer() {
		Execution e = EXECUTION.get();
		return e == null ? null : e.producer;
	}

	@Nullable
	static String method() {
		Execution e = EXECUTION.get();
		return e == null ? null : e.method;
	}
}
