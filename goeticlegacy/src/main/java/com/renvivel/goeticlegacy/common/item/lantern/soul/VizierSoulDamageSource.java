/*
 * A damage source typed as a player attack by the given player, with a separate direct entity.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class VizierSoulDamageSource extends DamageSource {
    public VizierSoulDamageSource(ServerPlayer player, Entity direct) {
        super(player.damageSources().playerAttack(player).typeHolder(), direct, player);
    }
}
