/*
 * Shortens the melee interval, server-side only, for illager servants that have INSPIRATION or for
 * which GodfatherInspirationService.applies.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.world.entity.PathfinderMob;

public final class GodfatherAttackCadence {
    private GodfatherAttackCadence() {
    }

    public static int meleeInterval(PathfinderMob mob, int original) {
        // Values of 1 or less, client levels and non-servant mobs are returned unchanged.
        if (original <= 1 || mob.m_9236_().f_46443_
                || !((Object) mob instanceof AbstractIllagerServant servant)) {
            return original;
        }
        if (servant.m_21023_(ModEffects.INSPIRATION.get())
                || GodfatherInspirationService.applies(servant)) {
            // Divides by 1.1, rounds, and never goes below 1: 20 becomes 18, 10 becomes 9, and 2
            // stays 2.
            return Math.max(1, (int) Math.round(original / 1.1D));
        }
        return original;
    }
}
