/*
 * Lets a player object hold a dragon-form flag. active returns that flag only for a Player passing
 * the three status checks, and false for any other entity.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Dragon-form flag for players carrying the Ender Dragon soul. */
public interface LanternSoulDragonState {
    boolean goeticlegacy$dragonForm();
    void goeticlegacy$dragonForm(boolean active);

    static boolean active(LivingEntity entity) {
        return entity instanceof Player player && player.m_6084_() && !player.m_213877_() && !player.m_5833_()
                && entity instanceof LanternSoulDragonState state && state.goeticlegacy$dragonForm();
    }
}
