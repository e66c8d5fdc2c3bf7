/*
 * Scales a caster's breath damage and range when an ender dragon soul is active, using the
 * corrected or the plain configured multiplier. Non-players and players without that soul get 1.0.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.Config;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class LanternSoulDragonBreath {
    private LanternSoulDragonBreath() {
    }

    private static double multiplier(Entity caster) {
        if (!(caster instanceof ServerPlayer player)) return 1.0D;
        // The first ender dragon soul in active order decides.
        for (var soul : LanternSoulCarrierPolicy.active(player)) {
            if (soul.kind() == LanternSoulKind.ENDER_DRAGON) {
                return soul.context().correctionEnabled(LanternSoulKind.ENDER_DRAGON.correction())
                        ? Config.read(Config.LANTERN_SOULS.dragonCorrectedBreathMultiplier)
                        : Config.read(Config.LANTERN_SOULS.dragonBreathMultiplier);
            }
        }
        return 1.0D;
    }

    public static float damage(Entity caster, float original) {
        return (float) (original * multiplier(caster));
    }

    public static double range(Entity caster, double original) {
        double multiplier = multiplier(caster);
        // The cap of 16 applies only when the multiplier differs from 1. For example, range 10
        // times 2 gives 16, while a multiplier of 1 keeps even ranges above 16.
        return multiplier == 1.0D ? original : Math.min(16.0D, original * multiplier);
    }
}
