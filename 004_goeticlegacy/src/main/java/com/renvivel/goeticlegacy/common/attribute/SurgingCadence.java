/*
 * Halves the timings of the Surging spell, rounding up, when a debug config flag is on and the
 * caster's m_21206_ stack is Items.f_42524_. Other spells pass through unchanged.
 */
package com.renvivel.goeticlegacy.common.attribute;

import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.common.magic.spells.storm.SurgingSpell;
import com.renvivel.goeticlegacy.Config;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

public final class SurgingCadence {
    private SurgingCadence() {
    }

    public static boolean applies(IChargingSpell spell) {
        // This is an exact class comparison, so subclasses of SurgingSpell are not affected.
        return spell != null && spell.getClass() == SurgingSpell.class;
    }

    public static int select(int upstream, boolean fired, boolean enabled) {
        // Halves only when both flags are true and otherwise returns upstream.
        return enabled && fired ? halve(upstream) : upstream;
    }

    public static int preparation(int resolved, boolean enabled) {
        return enabled ? halve(resolved) : resolved;
    }

    /** Halves positive tick counts, rounding up. */
    private static int halve(int ticks) {
        // Rounds up, so 7 gives 3 + 1 = 4 and 1 gives 1. Zero and negative counts come back
        // untouched.
        return ticks > 0 ? ticks / 2 + ticks % 2 : ticks;
    }

    public static int preparation(IChargingSpell spell, LivingEntity caster, int resolved) {
        return applies(spell) && Config.DEBUG_SURGING_PREPARATION.get()
                && caster.m_21206_().m_150930_(Items.f_42524_)
                ? preparation(resolved, true) : resolved;
    }

    public static int select(IChargingSpell spell, LivingEntity caster, int upstream, boolean fired) {
        boolean enabled = Config.DEBUG_SURGING_CADENCE.get()
                && caster.m_21206_().m_150930_(Items.f_42524_);
        return applies(spell) ? select(upstream, fired, enabled) : upstream;
    }
}
