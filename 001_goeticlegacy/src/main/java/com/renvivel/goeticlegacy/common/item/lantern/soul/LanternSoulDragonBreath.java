/*
 * Looks up the first active Ender Dragon soul a server player carries and turns it into one
 * multiplier for breath damage and range.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Scales Dragon's Breath damage and range (capped at 16) while an Ender Dragon soul is carried. */
public final class LanternSoulDragonBreath {
    private LanternSoulDragonBreath() {}

    /**
     * Only the first ENDER_DRAGON source counts. It gives 2.0 with its correction enabled and 1.5
     * without. Non-players, and players with no such soul, get 1.0.
     */
    private static double multiplier(Entity caster) {
        if (caster instanceof ServerPlayer player)
            for (var source : LanternSoulCarrierPolicy.active(player)) if (source.kind() == LanternSoulKind.ENDER_DRAGON)
                return source.context().correctionEnabled(LanternSoulKind.ENDER_DRAGON.correction()) ? 2.0 : 1.5;
        return 1.0;
    }

    public static float damage(Entity caster, float original) { return (float) (original * multiplier(caster)); }

    public static double range(Entity caster, double original) {
        double factor = multiplier(caster);
        // Example: range 10 with factor 2.0 gives min(16, 20) = 16. With factor 1.0 the original
        // is returned, even above 16.
        return factor == 1.0 ? original : Math.min(16.0, original * factor);
    }
}
