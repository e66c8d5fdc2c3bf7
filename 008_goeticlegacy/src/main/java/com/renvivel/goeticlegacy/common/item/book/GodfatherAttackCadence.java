/*
 * Shortens the melee attack interval of inspired illager servants on the server. An interval above
 * 1 is divided by one plus the configured attack speed bonus.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.world.entity.PathfinderMob;

public final class GodfatherAttackCadence {
    private GodfatherAttackCadence() {}

    public static int meleeInterval(PathfinderMob mob, int original) {
        if (original <= 1 || mob.m_9236_().f_46443_
                || !(mob instanceof AbstractIllagerServant servant)) return original;
        if (!servant.m_21023_(ModEffects.INSPIRATION.get())
                && !GodfatherInspirationService.applies(servant)) return original;
        double speed = Config.read(Config.BOOKS.inspirationAttackSpeed);
        // Example: 20 ticks with a 0.5 bonus gives 20 / 1.5 = 13.33, rounded to 13. The result
        // never drops below 1.
        return Math.max(1, (int)Math.round(original / (1.0D + speed)));
    }
}
