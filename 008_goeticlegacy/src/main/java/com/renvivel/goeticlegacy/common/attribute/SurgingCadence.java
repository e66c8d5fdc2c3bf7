/*
 * Halves tick counts for a charging spell whose class is exactly SurgingSpell, so subclasses do
 * not match, and rounds positive counts up. The select method halves only when both enabled and
 * fired are true, while preparation halves whenever enabled is true; zero and negative counts pass
 * through unchanged.
 */
package com.renvivel.goeticlegacy.common.attribute;

import com.Polarice3.Goety.api.magic.IChargingSpell;
import com.Polarice3.Goety.common.magic.spells.storm.SurgingSpell;

import net.minecraft.world.entity.LivingEntity;

public final class SurgingCadence {
    private SurgingCadence() {}

    public static boolean applies(IChargingSpell spell) {
        return spell != null && spell.getClass() == SurgingSpell.class;
    }

    public static int select(int upstream, boolean fired, boolean enabled) {
        return enabled && fired ? halve(upstream) : upstream;
    }

    public static int preparation(int resolved, boolean enabled) {
        return enabled ? halve(resolved) : resolved;
    }

    /**
     * Rounds up by adding the remainder: 7 ticks gives 3 + 1 = 4 and 8 gives 4, while 0 or -3 come
     * back as they are.
     */
    private static int halve(int ticks) {
        return ticks > 0 ? ticks / 2 + ticks % 2 : ticks;
    }

    /** Overload that returns the resolved value unchanged. */
    public static int preparation(IChargingSpell spell, LivingEntity caster, int resolved) {
        return resolved;
    }

    /** Overload that returns the upstream value unchanged. */
    public static int select(IChargingSpell spell, LivingEntity caster, int upstream, boolean fired) {
        return upstream;
    }
}
