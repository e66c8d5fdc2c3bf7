/*
 * Declares a shield flag that player classes can implement through a getter and a setter.
 * visible() reports it only for a Player that passes the m_6084_, m_213877_, m_5833_ and m_20145_
 * checks and has the flag set.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public interface LanternSoulWitherState {
    boolean goeticlegacy$witherShield();

    void goeticlegacy$witherShield(boolean value);

    static boolean visible(LivingEntity entity) {
        return entity instanceof Player player && player.m_6084_() && !player.m_213877_() && !player.m_5833_() && !player.m_20145_() && player instanceof LanternSoulWitherState state && state.goeticlegacy$witherShield();
    }
}
